package store.tastyplay.rentledger;

/** Generated build constants. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "store.tastyplay.rentledger";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String COMMERCE_URL = "https://apps-shop.example/apps-pay";
    public static final boolean COMMERCE_READY = true;
    public static final String PRO_PRODUCT = "store.tastyplay.rentledger.pro.v1";
    public static final String PRO_NAME = "Аренда по месяцам PRO";
    public static final String PRO_VALUE = "Годовая сводка PDF и оплаты CSV";
    public static final String PRO_VALUE_LONG = "Годовая сводка по объектам PDF и оплаты по году начислений CSV; объекты, месяцы, оплаты, залог, PDF месяца и JSON-копия бесплатны";
    public static final int PRO_PRICE_RUB = 399;
    public static final String APP_PRIVACY_URL = "https://apps-shop.example/apps-pay/rent-ledger-privacy";
    public static final String LICENCE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0SEDCNJBGAIO0OBNFALpSHKOFJ8RO0yt0Rpd7o4ZfSS1Fy/j4QhreEL2wQah9lnb9ceIX9Un9JfeSivSQQXk77qFCJh6FDU9vjb2GZfBnHWB193uB2bX65dnDE9eDtMmtFfIR3GUvV0ToBt/QXbkFWQRX6hjr/iUfXQtFTxcxQmTkwHehqF0uQcYiPhM76VkIfZrP8gUOt+CAFDEFD0xGbS7IhPzhSGZSuB4Bc2/1VFvdW3k3ozOQtrRsW1KV0FmHh7ujMmJptu0LlPVOHRkwc7Ae/TKKPI1qNN6ZFlxQwH3lopT0cWnvETElA5j3s5JTtLisq9lETMgY/CCq4M7LJhPcMZPPNFmvqUKp1rjicVxvHlHJDLRSL";
}
