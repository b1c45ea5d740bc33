/*
 * Holds one set of identifiers, feature switches, numeric limits and an expiry value as a plain
 * mutable bean. Values arrive either through the all-arguments constructor, which copies each
 * parameter straight into its field, or through the no-argument constructor followed by individual
 * setters. No method validates, normalises or derives anything. Every switch is a primitive
 * boolean that defaults to false, while the three limits are boxed Integer values that stay null
 * until set, and the expiry is kept as unparsed text. Instances share no static state, so each
 * object is independent and unsynchronised.
 */
package com.syvonix.finochat.sdkcore.model;

/**
 * Each field is private with a public getter and setter pair, so any value can change after
 * construction; nothing ties fields together, and a partly filled object is as acceptable to this
 * class as a full one.
 */
public class FinoFeature {

    /**
     * The identifiers and the two strings after them are stored exactly as given; null or empty
     * values are accepted and returned unchanged by their getters.
     */
    private String key_id;  // unique identifier
    private String app_id;  // app ID
    private String user_id;    // user ID

    private String app_type;
    private String apigateway;

    /**
     * The switches below are primitive booleans, so an object built with the no-argument
     * constructor reports every one as false until the matching setter is called with true.
     */
    private boolean isHttpEmbedded;  // whether HTTP embedded
    private boolean isAPMEmbedded;   // whether APM embedded
    private boolean isFederation;    // whether integrated company-level rights
    private boolean isConvoUI;       // whether conversation UI integrated
    private boolean isReadStatus;  // whether reading status integrated
    private boolean isOrganization; // whether department information integrated
    private boolean isE2EEncryption; // E2E encryption
    private boolean isKnowledgeBase; // knowledge base integrated

    private boolean isMessageSearch; // message search
    private boolean isHistoryMessage; // history message
    private boolean isFileSearch; // file search
    private boolean isVoIP;       // whether VoIP integrated
    private boolean isTheme;      // whether theme and colors integrated
    private boolean isVoiceMessage;   // whether voice message integrated
    private boolean isVideoMessage;   // whether video message integrated

    private boolean isURLMessage;     // whether URL message integrated
    private boolean isRecommendMessage;   // whether card message integrated
    private boolean isLocationMessage;    // whether location message integrated

    private boolean isCustomSettings;    // custom settings

    private boolean isNetDisk;              // network disk
    private boolean isSecretWall;           // secret wall
    private boolean isGroupOperation;       // group operation
    private boolean isTakeScreen;           // screenshot and screenshot annotations
    private boolean isExtensionPlugins;     // extension plugins
    private boolean isKeyboardQuotePlugin;  // keyboard quotation plugin
    private boolean isKeyboardStockPlugin;  // keyboard stock plugin
    private boolean isSwan;                 // Swan mini program
    private boolean isApplet;               // applet
    private boolean isTagGroup;             // tag group
    private boolean isWallet;               // wallet

    /**
     * The limits use Integer rather than int, so null is a distinct state meaning no value was
     * supplied; assigning a getter result to an int throws NullPointerException on unboxing while
     * the field is still null.
     */
    private Integer onLine; // maximum number of online users
    private Integer QPS; // current limiting value, QPS
    private Integer TPS; // current limiting value, TPS

    /**
     * The expiry is held as text with no parsing or format check here, so any comparison against
     * the current time is up to the caller.
     */
    private String exp_ts;    // expiration time of key

    public String getKey_id() {
        return key_id;
    }

    public void setKey_id(String key_id) {
        this.key_id = key_id;
    }

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getApp_type() {
        return app_type;
    }

    public void setApp_type(String app_type) {
        this.app_type = app_type;
    }

    public String getApigateway() {
        return apigateway;
    }

    public void setApigateway(String apigateway) {
        this.apigateway = apigateway;
    }

    /**
     * Boolean accessors follow the JavaBeans isX/setX pattern, so bean introspection sees a
     * property named without the prefix, for example httpEmbedded rather than isHttpEmbedded;
     * renaming either method of a pair breaks that mapping.
     */
    public boolean isHttpEmbedded() {
        return isHttpEmbedded;
    }

    public void setHttpEmbedded(boolean httpEmbedded) {
        isHttpEmbedded = httpEmbedded;
    }

    public boolean isAPMEmbedded() {
        return isAPMEmbedded;
    }

    public void setAPMEmbedded(boolean APMEmbedded) {
        isAPMEmbedded = APMEmbedded;
    }

    public boolean isFederation() {
        return isFederation;
    }

    public void setFederation(boolean federation) {
        isFederation = federation;
    }

    public boolean isConvoUI() {
        return isConvoUI;
    }

    public void setConvoUI(boolean convoUI) {
        isConvoUI = convoUI;
    }

    public boolean isReadStatus() {
        return isReadStatus;
    }

    public void setReadStatus(boolean readStatus) {
        isReadStatus = readStatus;
    }

    public boolean isOrganization() {
        return isOrganization;
    }

    public void setOrganization(boolean organization) {
        isOrganization = organization;
    }

    public boolean isE2EEncryption() {
        return isE2EEncryption;
    }

    public void setE2EEncryption(boolean e2EEncryption) {
        isE2EEncryption = e2EEncryption;
    }

    public boolean isKnowledgeBase() {
        return isKnowledgeBase;
    }

    public void setKnowledgeBase(boolean knowledgeBase) {
        isKnowledgeBase = knowledgeBase;
    }

    public boolean isMessageSearch() {
        return isMessageSearch;
    }

    public void setMessageSearch(boolean messageSearch) {
        isMessageSearch = messageSearch;
    }

    public boolean isHistoryMessage() {
        return isHistoryMessage;
    }

    public void setHistoryMessage(boolean historyMessage) {
        isHistoryMessage = historyMessage;
    }

    public boolean isFileSearch() {
        return isFileSearch;
    }

    public void setFileSearch(boolean fileSearch) {
        isFileSearch = fileSearch;
    }

    public boolean isVoIP() {
        return isVoIP;
    }

    public void setVoIP(boolean voIP) {
        isVoIP = voIP;
    }

    public boolean isTheme() {
        return isTheme;
    }

    public void setTheme(boolean theme) {
        isTheme = theme;
    }

    public boolean isVoiceMessage() {
        return isVoiceMessage;
    }

    public void setVoiceMessage(boolean voiceMessage) {
        isVoiceMessage = voiceMessage;
    }

    public boolean isVideoMessage() {
        return isVideoMessage;
    }

    public void setVideoMessage(boolean videoMessage) {
        isVideoMessage = videoMessage;
    }

    public boolean isURLMessage() {
        return isURLMessage;
    }

    public void setURLMessage(boolean URLMessage) {
        isURLMessage = URLMessage;
    }

    public boolean isRecommendMessage() {
        return isRecommendMessage;
    }

    public void setRecommendMessage(boolean recommendMessage) {
        isRecommendMessage = recommendMessage;
    }

    public boolean isLocationMessage() {
        return isLocationMessage;
    }

    public void setLocationMessage(boolean locationMessage) {
        isLocationMessage = locationMessage;
    }

    public boolean isTakeScreen() {
        return isTakeScreen;
    }

    public void setTakeScreen(boolean takeScreen) {
        isTakeScreen = takeScreen;
    }

    public boolean isCustomSettings() {
        return isCustomSettings;
    }

    public void setCustomSettings(boolean customSettings) {
        isCustomSettings = customSettings;
    }

    public boolean isNetDisk() {
        return isNetDisk;
    }

    public void setNetDisk(boolean netDisk) {
        isNetDisk = netDisk;
    }

    public boolean isSecretWall() {
        return isSecretWall;
    }

    public void setSecretWall(boolean secretWall) {
        isSecretWall = secretWall;
    }

    public boolean isGroupOperation() {
        return isGroupOperation;
    }

    public void setGroupOperation(boolean groupOperation) {
        isGroupOperation = groupOperation;
    }

    public boolean isExtensionPlugins() {
        return isExtensionPlugins;
    }

    public void setExtensionPlugins(boolean extensionPlugins) {
        isExtensionPlugins = extensionPlugins;
    }

    public boolean isKeyboardQuotePlugin() {
        return isKeyboardQuotePlugin;
    }

    public void setKeyboardQuotePlugin(boolean keyboardQuotePlugin) {
        isKeyboardQuotePlugin = keyboardQuotePlugin;
    }

    public boolean isKeyboardStockPlugin() {
        return isKeyboardStockPlugin;
    }

    public void setKeyboardStockPlugin(boolean keyboardStockPlugin) {
        isKeyboardStockPlugin = keyboardStockPlugin;
    }

    /**
     * Returns the stored Integer as is, which is null when neither a constructor argument nor the
     * setter supplied a value.
     */
    public Integer getOnLine() {
        return onLine;
    }

    public void setOnLine(Integer onLine) {
        this.onLine = onLine;
    }

    public Integer getQPS() {
        return QPS;
    }

    public void setQPS(Integer QPS) {
        this.QPS = QPS;
    }

    public Integer getTPS() {
        return TPS;
    }

    public void setTPS(Integer TPS) {
        this.TPS = TPS;
    }

    public boolean isSwan() {
        return isSwan;
    }

    public void setSwan(boolean swan) {
        isSwan = swan;
    }

    public boolean isApplet() {
        return isApplet;
    }

    public void setApplet(boolean applet) {
        isApplet = applet;
    }

    public boolean isTagGroup() {
        return isTagGroup;
    }

    public void setTagGroup(boolean tagGroup) {
        isTagGroup = tagGroup;
    }

    public boolean isWallet() {
        return isWallet;
    }

    public void setWallet(boolean wallet) {
        isWallet = wallet;
    }

    public String getExp_ts() {
        return exp_ts;
    }

    public void setExp_ts(String exp_ts) {
        this.exp_ts = exp_ts;
    }

    /**
     * Leaves every boolean false and every String and Integer field null, so setters must supply
     * whatever a caller later reads.
     */
    public FinoFeature(){}
    /**
     * Positional all-fields constructor whose parameter order differs from the field declaration
     * order: isTakeScreen comes before isCustomSettings, and onLine, QPS and TPS sit between
     * isKeyboardStockPlugin and isSwan, so callers must follow this signature rather than the
     * field list. Because most parameters share the boolean type, swapping two arguments still
     * compiles and silently sets the wrong switches.
     */
    public FinoFeature(String key_id, String app_id, String user_id, String app_type, String apigateway, boolean isHttpEmbedded, boolean isAPMEmbedded,
                       boolean isFederation, boolean isConvoUI, boolean isReadStatus, boolean isOrganization, boolean isE2EEncryption, boolean isKnowledgeBase,
                       boolean isMessageSearch, boolean isHistoryMessage, boolean isFileSearch, boolean isVoIP, boolean isTheme, boolean isVoiceMessage,
                       boolean isVideoMessage, boolean isURLMessage, boolean isRecommendMessage, boolean isLocationMessage, boolean isTakeScreen, boolean isCustomSettings,
                       boolean isNetDisk, boolean isSecretWall, boolean isGroupOperation, boolean isExtensionPlugins, boolean isKeyboardQuotePlugin, boolean isKeyboardStockPlugin, Integer onLine, Integer QPS, Integer TPS,
                       boolean isSwan, boolean isApplet, boolean isTagGroup, boolean isWallet, boolean isNewUI, String exp_ts) {
        // Each assignment copies the argument directly; String and Integer are immutable, so later
        // changes on the caller's side cannot alter this object.
        this.key_id = key_id;
        this.app_id = app_id;
        this.user_id = user_id;
        this.app_type = app_type;
        this.apigateway = apigateway;
        this.isHttpEmbedded = isHttpEmbedded;
        this.isAPMEmbedded = isAPMEmbedded;
        this.isFederation = isFederation;
        this.isConvoUI = isConvoUI;
        this.isReadStatus = isReadStatus;
        this.isOrganization = isOrganization;
        this.isE2EEncryption = isE2EEncryption;
        this.isKnowledgeBase = isKnowledgeBase;
        this.isMessageSearch = isMessageSearch;
        this.isHistoryMessage = isHistoryMessage;
        this.isFileSearch = isFileSearch;
        this.isVoIP = isVoIP;
        this.isTheme = isTheme;
        this.isVoiceMessage = isVoiceMessage;
        this.isVideoMessage = isVideoMessage;
        this.isURLMessage = isURLMessage;
        this.isRecommendMessage = isRecommendMessage;
        this.isLocationMessage = isLocationMessage;
        this.isTakeScreen = isTakeScreen;
        this.isCustomSettings = isCustomSettings;
        this.isNetDisk = isNetDisk;
        this.isSecretWall = isSecretWall;
        this.isGroupOperation = isGroupOperation;
        this.isExtensionPlugins = isExtensionPlugins;
        this.isKeyboardQuotePlugin = isKeyboardQuotePlugin;
        this.isKeyboardStockPlugin = isKeyboardStockPlugin;
        // These assignments run in a different order from the parameter list, but each writes a
        // distinct field, so the order has no effect on the result.
        this.isApplet = isApplet;
        this.isTagGroup = isTagGroup;
        this.isWallet = isWallet;
        this.onLine = onLine;
        this.QPS = QPS;
        this.TPS = TPS;
        // Together with the lines above, every declared field is assigned exactly once in this
        // constructor.
        this.isSwan = isSwan;
        this.exp_ts = exp_ts;
    }

}
