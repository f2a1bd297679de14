package de.brilaro.cewe.xtci.model;

/**
 * The Class CeWeTags.
 * 
 */
@Deprecated
public class CeWeTags
{

  /**
   * This class of constants is deprecated. Client ids are strings, so compare them with equals.
   * The group numbers further down are not contiguous (1, 18, 3, 4, 5, 6, 10), so they cannot
   * serve as array indexes or a range.
   */
  public static String CLIENT_ID_ANDROID_EKV = "79";

  public static String CLIENT_ID_ANDROID_MKV = "55";

  /**
   * Display names pair with the ids above, EKV with EKV and MKV with MKV.
   */
  public static String CLIENT_NAME_ANDROID_EKV = "Android [xtci]";

  public static String CLIENT_NAME_ANDROID_MKV = "Android MKV [xtci]";

  /**
   * Eigene MPS Clientgruppe.
   */
  public static String CLIENT_GROUP_MPS = "MPS";

  /**
   * currencies.
   */
  public static final String CURRENCY_EURO = "EUR";

  /**
   * The Constant CURRENCY_USD.
   */
  public static final String CURRENCY_USD = "USD";

  // Delivery types

  /** POS select. */
  public static final int DELIVERY_TYPE_POS = 0;
  /** Mail select. */
  public static final int DELIVERY_TYPE_MAIL = 1;
  /** Onsite select. */
  public static final int DELIVERY_TYPE_ONSITE = 2;

  // transfer-models
  /** statisch select. */
  public static final int TRANSFER_MODEL_STATIC = 1;
  /** dynamisch select. */
  public static final int TRANSFER_MODEL_DYNAMIC = 2;

  // input sources
  /** Internet select. */
  public static final int INPUT_SOURCE_INTERNET = 0;
  /** Envelope select. */
  public static final int INPUT_SOURCE_ENVELOPE = 1;
  /** Mobile select. */
  public static final int INPUT_SOURCE_MOBILE = 2;
  /** Kiosk select. */
  public static final int INPUT_SOURCE_KIOSK = 3;

  // main product-groups
  /** Fotos Standard select. */
  public static final int GROUP_STANDARD_FOTOS = 1;
  /** Fotos Premium select. */
  public static final int GROUP_PREMIUM_FOTOS = 18;
  /** Poster select. */
  public static final int GROUP_POSTER = 3;
  /** Geschenke select. */
  public static final int GROUP_GESCHENKE = 4;
  /** Fotobücher select. */
  public static final int GROUP_FOTOBUECHER = 5;
  /** Kalender select. */
  public static final int GROUP_KALENDE = 6;
  /** Leinwand select. */
  public static final int GROUP_LEINWAENDE = 10;

}
