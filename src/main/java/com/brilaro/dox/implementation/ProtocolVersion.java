package com.brilaro.dox.implementation;

import com.brilaro.dox.exceptions.InvalidArgument;

public class ProtocolVersion implements com.brilaro.dox.DoxClient.Version
{

	private int m_Minor;

	private int m_Major;

	/**
	 * Both parts start at -1, so a default-constructed version reports isValid() false until it is
	 * set.
	 */
	public ProtocolVersion()
	{
		m_Major = -1;
		m_Minor = -1;
	}

	public ProtocolVersion( int major, int minor )
	{
		m_Major = major;
		m_Minor = minor;
	}

	/**
	 * @throws InvalidArgument
	 *             when the string cannot be parsed as a version
	 */
	public ProtocolVersion( final String str ) throws InvalidArgument
	{
		if( !setFromString( str ) ) throw new InvalidArgument();
	}

	public int getMinor()
	{
		return m_Minor;
	}

	public int getMajor()
	{
		return m_Major;
	}

	public void setMajor( int major )
	{
		m_Major = major;
	}

	public void setMinor( int minor )
	{
		m_Minor = minor;
	}

	/**
	 * Performs a relative comparison of protocol versions. The second version
	 * is compared to this version.
	 * 
	 * @param pv
	 *            the protocol version to compare to.
	 * @return -1 if param is newer than this <br>
	 *         == 0 if param is equal to this <br>
	 *         +1 if param is older than this
	 * 
	 */
	public int compareTo( final ProtocolVersion pv )
	{
		int tmp;

		// The major decides first and the minor only breaks a tie, e.g. 2.0 is newer than 1.9.
		tmp = getMajor() - pv.getMajor();
		if( tmp < 0 ) return -1;
		else if( tmp > 0 ) return 1;

		tmp = getMinor() - pv.getMinor();
		if( tmp < 0 ) return -1;
		else if( tmp > 0 ) return 1;

		return 0;
	}

	/**
	 * 
	 * @param maj
	 *            the major version number. Note: negative values are
	 *            rejected
	 * @param min
	 *            the minor version number. Note: negative values are
	 *            rejected
	 * @return true if the version was changed to the new one.
	 */
	public boolean set( int maj, int min )
	{
		if( maj < 0 || min < 0 ) return false;

		m_Major = maj;
		m_Minor = min;

		return true;
	}

	/**
	 * Set the protocol version based on a string. The version string must
	 * contain the version in a Major.Minor number scheme divided by a single
	 * dot.
	 * 
	 * @param str
	 * @return true if the string was scanned successfully.
	 */
	public boolean setFromString( final String str )
	{
		// A string without a dot sets only the major, and the minor keeps its previous value.
		final int len = str.length();
		final int pos = str.indexOf( '.' );

		try
		{
			if( pos < 0 )
			{
				m_Major = Integer.parseInt( str );
			}
			else
			{
				// "3." yields 3.0. If the minor then fails to parse, the major has already been
				// stored.
				m_Major = Integer.parseInt( str.substring( 0, pos ) );
				// just ignore a wrong dot at the end of the string
				if( pos < len - 1 )
				{
					// Only the first dot splits, so "1.2.3" fails because "2.3" is not an int.
					// "-1.2" parses, but isValid() is then false.
					m_Minor = Integer.parseInt( str.substring( pos + 1, len ) );
				}
				else
				{
					m_Minor = 0;
				}
			}
			return true;
		}
		catch( final NumberFormatException ex )
		{
		}

		return false;
	}

	public String toString()
	{
		// Same Major.Minor form that setFromString accepts, e.g. 1 and 4 give "1.4".
		return Integer.toString( m_Major ) + "." + Integer.toString( m_Minor );
	}

	public boolean isValid()
	{
		return ( m_Major >= 0 && m_Minor >= 0 );
	}

}
