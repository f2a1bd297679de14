/*
 * Loads customer service text and link, legal notice, terms and conditions, privacy policy and
 * minimum age from the XTCI service. The result is kept in TimedCache per key account and locale
 * for twelve hours. Each getter calls loadOrFetchTerms, which returns the cached Terms or runs
 * fetchTerms. On failure it returns a Terms with empty strings and minimum age 0. All getters are
 * marked @NotInMain because loading can wait on service calls.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.TimedCache;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.model.TermsResponse;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;

public class TimedCacheTerms {
	public static class Terms implements Serializable{
		// the customer service number or hours as text
		public String customerService = "";
		// the customer service link as text
		public String customerServiceLink = "";
		// the content of the legal notice as rich text
		public String legalNotice = "";
		// the content of the terms and conditions as rich text
		public String termsAndConditions = "";
		// the content of the privacy policy as rich text
		public String privacyPolicy = "";
		// the minimum corresponding age as integer
		public int minimumAge;
	}

	/**
	 * Copies each text out of the terms response. minimumAge goes through Integer.parseInt, which
	 * throws NumberFormatException on non-numeric text. The link comes from a separate async call;
	 * if that call fails, only the link stays empty and the rest is still returned.
	 */
	private static Terms fetchTerms(XTCIService xtciService) throws InterruptedException, XTCIException, XTCIServiceException {
		Terms terms = new Terms();
		TermsResponse response = xtciService.getTermsAndConditions();
		terms.customerService = response.getContent().getSupportInformation().getText();
		terms.legalNotice = response.getContent().getLegalNotice().getText();
		terms.termsAndConditions = response.getContent().getTermsAndConditions().getText();
		terms.privacyPolicy = response.getContent().getPrivacyStatement().getText();
		terms.minimumAge = Integer.parseInt(response.getContent().getMinimumAge().getText());
		try {
			terms.customerServiceLink = xtciService.getURLCustomerCareAsync().get();
		} catch (ExecutionException e) {
			LoggerFactory.getLogger(TimedCacheTerms.class).error("failed to fetch customer service link "+e.getMessage());
		}
		return terms;
	}

	@NotInMain
	public static Terms loadOrFetchTerms(UIController ctrl,final XTCIService xtciService) {
		// The key joins the key account id and the locale with no separator. The lifetime is
		// 12*60*60*1000 = 43,200,000 ms, which is twelve hours.
		TimedCache.Token back = new TimedCache.Token("persistent:TimedCacheTerms/terms",xtciService.getClientData().getKeyaccountId()+""+xtciService.getClientData().getLocale(),12*60*60*1000);
		// Starting from an empty Terms means a failure returns empty strings and age 0, never
		// null.
		Terms terms = new Terms();
		try {
			terms = TimedCache.loadOrFetch(ctrl, back, () -> fetchTerms(xtciService));
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up still see the interruption.
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			LoggerFactory.getLogger(TimedCacheTerms.class).warn("could not load or fetch terms from timed cache",e);
		}
		return terms;
	}

	/**
	 * Each getter loads the whole Terms record and returns one field, so every call goes through
	 * the cache lookup again.
	 */
	@NotInMain
	public static String getCustomerService(UIController ctrl,XTCIService xtciService){
		Terms terms = loadOrFetchTerms(ctrl, xtciService);
		return terms.customerService;
	}

	@NotInMain
	public static String getCustomerServiceLink(UIController ctrl, XTCIService xtciService){
		Terms terms = loadOrFetchTerms(ctrl, xtciService);
		return terms.customerServiceLink;
	}

	@NotInMain
	public static String getLegalNotice(UIController ctrl,XTCIService xtciService){
		Terms terms = loadOrFetchTerms(ctrl, xtciService);
		return terms.legalNotice;
	}

	@NotInMain
	public static String getTermsAndConditions(UIController ctrl,XTCIService xtciService){
		Terms terms = loadOrFetchTerms(ctrl, xtciService);
		return terms.termsAndConditions;
	}

	@NotInMain
	public static String getPrivacyPolicy(UIController ctrl,XTCIService xtciService){
		Terms terms = loadOrFetchTerms(ctrl, xtciService);
		return terms.privacyPolicy;
	}

	@NotInMain
	public static int getMinimumAge(UIController ctrl,XTCIService xtciService){
		Terms terms = loadOrFetchTerms(ctrl, xtciService);
		return terms.minimumAge;
	}
}
