/*
 * XTCIException carries a numeric error code and, when built from a service reply, the
 * XTCIResponse it came from. Its static helpers walk a throwable's cause chain, so a wrapped
 * XTCIException is still found. isException does that walk, and isNetworkException and
 * isCouponException call it once per code they accept. getResponseFromThrowable walks the same
 * chain to return the response. isKnownException looks only at the throwable it is given.
 */
package de.brilaro.cewe.xtci;

import de.brilaro.cewe.xtci.model.XTCIResponse;
import de.brilaro.core.lang.Objects;

import java.util.concurrent.TimeoutException;

/**
 * This exception represents a generic failure returned from the native XTCI
 * layer. Call {@link #getErrorcode()} to get the native error information.
 * 
 */
public class XTCIException extends CodeException {
	/**
	 * The codes match the error code in the response head; isNetworkException, isCouponException
	 * and isKnownException each test their own subset of them.
	 */
	public static final int XTCI_1005_NO_SERVERS = 1005;
	public static final int XTCI_1_CLIENT_DISABLED = 1;
	
	/**
	 * The user does not exist or is inactive.
	 */
	public static final int XTCI_2_USERNOTEXISTSORINACTIVE = 2;
	/**
	 * The email data are invalid. Reason might be an invalid char.
	 */
	public static final int XTCI_5_EMAILADDRESS_ISINVALID = 5;
	public static final int XTCI_10_DUPLICATE_ORDER = 10;
	public static final int XTCI_26_ERROR_RECEIVING_UPLOAD = 26;
	public static final int XTCI_32_CURRENTLY_ALREADY_UPLOADING_POSITION = 32;
	public static final int XTCI_49_ALREADY_LOGGED_IN = 49;
	public static final int XTCI_68_USERALREADYEXISTS = 68;
	public static final int XTCI_81_NPWD_USERDOESNOTEXIST = 81;
	public static final int XTCI_93_LOGIN_NOT_FOUND = 93;
	
	public static final int XTCI_66_COUPON_ONLY_VALID_FOR_CUSTOMERS_WITH_CARD = 66;
	public static final int XTCI_67_COUPON_NOT_VALID_FOR_CURRENT_CLIENT = 67;
	public static final int XTCI_70_COUPON_NOT_AVAILABLE = 70;
	public static final int XTCI_71_COUPON_NEEDS_MINIMUM_QUANITY = 71;
	public static final int XTCI_72_COUPON_ALREADY_EXPIRED = 72;
	public static final int XTCI_73_COUPON_NEEDS_MINIMUM_VALUE = 73;
	public static final int XTCI_74_COUPON_NOT_VALID_FOR_CURRENT_ARTICLES = 74;
	public static final int XTCI_75_COUPON_ONLY_VALID_FOR_NEW_CUSTOMERS = 75;
	public static final int XTCI_76_COUPON_ALREADY_SENT = 76;
	public static final int XTCI_77_COUPON_NOT_VALID_FOR_CURRENT_DELIVERY_TYPE = 77;
	public static final int XTCI_78_COUPON_ONLY_VALID_FOR_EXISTING_CUSTOMERS = 78;
	public static final int XTCI_79_COUPON_ALREADY_CASHED = 79;
	public static final int XTCI_80_SECANSWERISWRONG = 80;
	public static final int XTCI_96_INVALID_SHIPMENT_METHOD = 96;
	public static final int XTCI_508_PRICE_DOES_NOT_EXIST_FOR_PARTNER_AND_DELIVERY_TYPE = 508;

	/**
	 * Signals an invalid pickup point.
	 */
	public static class InvalidPickupPoint extends XTCIException {
		/**
		 * Each constructor forwards to the matching XTCIException constructor, so code and
		 * response are set the same way as in the parent.
		 */
		public InvalidPickupPoint(XTCIResponse pResponse) {
			super(pResponse);
		}

		/**
		 * The parent's no-argument constructor leaves the error code at 0 and the response at
		 * null.
		 */
		public InvalidPickupPoint() {
		}

		public InvalidPickupPoint(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public InvalidPickupPoint(String detailMessage) {
			super(detailMessage);
		}

		public InvalidPickupPoint(Throwable pThrowable) {
			super(pThrowable);
		}

		public InvalidPickupPoint(int pErrorcode, Throwable pThrowable) {
			super(pErrorcode, pThrowable);
		}
	}

	private static final long serialVersionUID = 1197590697424380625L;
	
	/**
	 * This stays 0 when a constructor takes neither a code nor a response, so such an exception
	 * matches no positive code and isKnownException returns false for it.
	 */
	protected int mErrorcode;
	/**
	 * This is null unless the exception was built from a response.
	 */
	protected XTCIResponse mXTCIResponse;

	/**
	 * The head, error text and error code are read without null checks, so a response missing any
	 * of them throws here. With error text "Failed" and code 10, the message is "Failed ErrorCode:
	 * 10".
	 */
	public XTCIException(final XTCIResponse pXtciResponse) {
		super(pXtciResponse.getHead().getErrortext().getValue() + " ErrorCode: "
				+ pXtciResponse.getHead().getErrorcode().getValue());
		this.mErrorcode = pXtciResponse.getHead().getErrorcode().getValue();
		this.mXTCIResponse = pXtciResponse;
	}

	protected XTCIException() {
	}

	public XTCIException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public XTCIException(String detailMessage) {
		super(detailMessage);
	}

	public XTCIException(Throwable pThrowable) {
		super(pThrowable);
	}

	public XTCIException(int pErrorcode, Throwable pThrowable) {
		// For code 1005, the message is "ErrorCode: 1005" and no response is kept.
		super("ErrorCode: " + pErrorcode, pThrowable);
		this.mErrorcode = pErrorcode;
	}

	public XTCIResponse getResponse() {
		return mXTCIResponse;
	}

	/**
	 * This returns the response of the first XTCIException in the cause chain whose code matches.
	 * It can return null even after a match, because that exception may have no response. It also
	 * returns null when nothing in the chain matches.
	 */
	public static XTCIResponse getResponseFromThrowable(Throwable pThrowable,
			final int pErrorcodeToSearchFor) {
		while (pThrowable != null) {
			if (pThrowable instanceof XTCIException) {
				XTCIException ex = (XTCIException) pThrowable;
				if (ex.getErrorcode() == pErrorcodeToSearchFor) {
					return ex.getResponse();
				}
			}
			pThrowable = pThrowable.getCause();
		}
		return null;
	}

	@Override
	public int getErrorcode() {
		return mErrorcode;
	}

	/**
	 * Returns 'true', if pCaseOfException is Network related, meaning the
	 * connection is lost or the server is not reachable.
	 */
	public static boolean isNetworkException(Throwable pCaseOfException) {
		// negative codes are reported by the network layer
		if (isException(pCaseOfException, -10006)) {
			// Each branch walks the whole cause chain again, so a matching code at any depth makes
			// the result true. Upload codes 32 and 26 count as network failures here too.
			return true;
		} else if (isException(pCaseOfException, -10004)) {
			return true;
		} else if (isException(pCaseOfException, -10002)) {
			return true;
		} else if (isException(pCaseOfException,
				XTCIException.XTCI_32_CURRENTLY_ALREADY_UPLOADING_POSITION)) {
			return true;
		} else if (isException(pCaseOfException,
				XTCIException.XTCI_26_ERROR_RECEIVING_UPLOAD)) {
			return true;
		} else if (isException(pCaseOfException, -1)
				&& Objects.traceContains(pCaseOfException,
						TimeoutException.class)) {
			// Code -1 on its own is not enough. Objects.traceContains must also report a
			// TimeoutException in the trace.
			return true;
		}
		return false;
	}

	/**
	 * Returns 'true', if pCaseOfException is coupon related.
	 */
	public static boolean isCouponException(final Throwable pCaseOfException) {
		if (isException(pCaseOfException, XTCI_66_COUPON_ONLY_VALID_FOR_CUSTOMERS_WITH_CARD)) {
			return true;
		} else if (isException(pCaseOfException, XTCI_67_COUPON_NOT_VALID_FOR_CURRENT_CLIENT)) {
			return true;
		} else if (isException(pCaseOfException, XTCI_70_COUPON_NOT_AVAILABLE)) {
			return true;
		} else if (isException(pCaseOfException, XTCI_71_COUPON_NEEDS_MINIMUM_QUANITY)) {
			return true;
		} else if (isException(pCaseOfException, XTCI_72_COUPON_ALREADY_EXPIRED)) {
			return true;
		} else if (isException(pCaseOfException, XTCI_73_COUPON_NEEDS_MINIMUM_VALUE)) {
			return true;
		} else if (isException(pCaseOfException, XTCI_74_COUPON_NOT_VALID_FOR_CURRENT_ARTICLES)) {
			return true;
		} else if (isException(pCaseOfException, XTCI_75_COUPON_ONLY_VALID_FOR_NEW_CUSTOMERS)) {
			return true;
		} else if (isException(pCaseOfException, XTCI_76_COUPON_ALREADY_SENT)) {
			return true;
		} else if (isException(pCaseOfException, XTCI_77_COUPON_NOT_VALID_FOR_CURRENT_DELIVERY_TYPE)) {
			return true;
		} else if (isException(pCaseOfException, XTCI_78_COUPON_ONLY_VALID_FOR_EXISTING_CUSTOMERS)) {
			return true;
		} else if (isException(pCaseOfException, XTCI_79_COUPON_ALREADY_CASHED)) {
			return true;
		} else if (isException(pCaseOfException, -73)) {
			// Besides the named positive coupon codes, these two negative codes are also treated
			// as coupon failures.
			return true;
		} else if (isException(pCaseOfException, -74)) {
			return true;
		}
		return false;
	}

	/**
	 * The codes are compared against every XTCIException in the chain, not only the outermost one.
	 * With no codes passed, the result is always false. For example, a RuntimeException wrapping
	 * XTCIException(72, null) gives true for isException(e, 72).
	 */
	public static boolean isException(Throwable pCaseOfException,
			int... pErrorcodeToSearchFor) {
		while (pCaseOfException != null) {
			if (pCaseOfException instanceof XTCIException) {
				XTCIException ex = (XTCIException) pCaseOfException;
				final int errorcodeInException = ex.getErrorcode();
				for (int i = 0; i < pErrorcodeToSearchFor.length; i++) {
					int searchForThis = pErrorcodeToSearchFor[i];
					if (errorcodeInException == searchForThis) {
						return true;
					}
				}
			}
			// The walk stops when getCause returns null.
			pCaseOfException = pCaseOfException.getCause();
		}
		return false;
	}

	/**
	 * Returns true, if there is a detailed description for the given exception.
	 */
	public static boolean isKnownException(Throwable pException) {
		// Causes are not searched, so an XTCIException wrapped in another throwable gives false.
		if (!(pException instanceof XTCIException))
			return false;
		XTCIException ex = (XTCIException) pException;
		// Codes of zero and below, such as the default 0 and the negative codes, give false before
		// the switch.
		if (ex.mErrorcode <= 0)
			return false;

		switch (ex.mErrorcode) {
		case XTCI_2_USERNOTEXISTSORINACTIVE:
		case XTCI_5_EMAILADDRESS_ISINVALID:
		// Named codes left out of this list, such as 10, 26, 32, 49, 93, 96 and 508, fall to the
		// default case and give false.
		case 14:
		case 95:
		case 1000:
		case 1002:
		case XTCI_1005_NO_SERVERS:
		case XTCI_66_COUPON_ONLY_VALID_FOR_CUSTOMERS_WITH_CARD:
		case XTCI_67_COUPON_NOT_VALID_FOR_CURRENT_CLIENT:
		case XTCI_68_USERALREADYEXISTS:
		case XTCI_70_COUPON_NOT_AVAILABLE:
		case XTCI_71_COUPON_NEEDS_MINIMUM_QUANITY:
		case XTCI_72_COUPON_ALREADY_EXPIRED:
		case XTCI_73_COUPON_NEEDS_MINIMUM_VALUE:
		case XTCI_74_COUPON_NOT_VALID_FOR_CURRENT_ARTICLES:
		case XTCI_75_COUPON_ONLY_VALID_FOR_NEW_CUSTOMERS:
		case XTCI_76_COUPON_ALREADY_SENT:
		case XTCI_77_COUPON_NOT_VALID_FOR_CURRENT_DELIVERY_TYPE:
		case XTCI_78_COUPON_ONLY_VALID_FOR_EXISTING_CUSTOMERS:
		case XTCI_79_COUPON_ALREADY_CASHED:
		case XTCI_80_SECANSWERISWRONG:
		case XTCI_81_NPWD_USERDOESNOTEXIST:
			return true;
		default:
			return false;
		}
	}
}
