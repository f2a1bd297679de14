/*
 * Connects the generic OAuth2 authentication abstraction to the Dropbox service layer. Each call
 * converts the generic Client into a DbxClient and creates a fresh DbxService from it. oauthStart
 * returns the authorization address, and oauthFinish exchanges the callback address for a token,
 * carrying the Dropbox uid in the token's extra map. oauthUpdateAuthentication builds a session
 * from such a token and pushes the result into the parent data source.
 */
package de.brilaro.dbx.vfs;

import de.brilaro.dbx.DBXErr;
import de.brilaro.dbx.DbxClient;
import de.brilaro.dbx.DbxService;
import de.brilaro.dbx.DbxSession;
import de.brilaro.dbx.DbxToken;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import std.None;
import std.Panic;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;

class DbxDSAuthenticationOAuth2 implements DSAuthenticationOAuth2 {
	private final DataSourceDropbox mParent;

	public DbxDSAuthenticationOAuth2( DataSourceDropbox parent ) {
		mParent = parent;
	}

	/**
	 * Copies id, secret and redirect address, passing the address as a string. Flow values other
	 * than Token and Code throw InternalError.
	 */
	private DbxClient convert( Client client ) {
		final String id = client.getId();
		final String secret = client.getSecret();
		final String redirectURL = client.getRedirectURL().toString();

		final DbxClient.DbxAuthorizationFlow flow;
		switch( client.getFlow() ) {
			case Token:
				flow = DbxClient.DbxAuthorizationFlow.Token;
				break;
			case Code:
				flow = DbxClient.DbxAuthorizationFlow.Code;
				break;
			default:
				throw new InternalError();
		}

		return new DbxClient( id, secret, flow, redirectURL );
	}

	private DbxToken convert( Token token ) {
		final String accessToken = token.getAccessToken();
		final String tokenType = token.getTokenType();
		// Reads the uid under the same "uid" key that oauthFinish writes, so a token returned from
		// there converts back unchanged.
		final String uid = token.getExtra().get( "uid" );

		return new DbxToken( accessToken, tokenType, uid );
	}

	@Override
	public URL oauthStart( Client client ) {
		final DbxService service = DbxService.create( convert( client ) );
		try {
			// The service returns the start address as a string. If it cannot be parsed as a URL,
			// a Panic is thrown rather than an error being returned.
			return new URL( service.oauthStart() );
		} catch( MalformedURLException e ) {
			throw new Panic( e );
		}
	}

	@Override
	public Result<Token, DSErr> oauthFinish( Client client, URL callbackUrl ) {
		final DbxService service = DbxService.create( convert( client ) );
		final Result<DbxToken, DBXErr> r = service.oauthFinish( callbackUrl.toString() );
		if( r.isOk() ) {
			final DbxToken dbxToken = r.get();

			// uid is the only extra entry, so the generic Token can hold this Dropbox-specific
			// value.
			final Map<String, String> extra = new TreeMap<>();
			extra.put( "uid", dbxToken.getUid() );

			final Token token = new Token( dbxToken.getAccessToken(),
					dbxToken.getTokenType(), extra );

			return Result.ok( token );
		}

		return Result.err( DataSourceDropbox.mapDbxErr( r ) );
	}

	@Override
	public Result<None, DSErr> oauthUpdateAuthentication( Client client, Token token, boolean check ) {
		final Result<DbxSession, DBXErr> r =
				DbxService.create( convert( client ) ).createSession( convert( token ), check );
		if( r.isOk() ) {
			mParent.updateSession( r.get() );
			// ifOk turns the session into an empty result, and mapDbxErr converts the error type
			// to DSErr.
			return DataSourceDropbox.mapDbxErr( r.ifOk( session -> Result.none() ) );
		}

		// On failure the parent is handed null in place of a session before the mapped error is
		// returned.
		mParent.updateSession( null );
		return DataSourceDropbox.mapDbxErr( Result.err( r ) );
	}
}
