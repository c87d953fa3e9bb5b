/*
 * Declares only string constants, with no behaviour: a management queue name, message-type values,
 * property names and operation values for management updates, reply prefixes, context command
 * words and router availability states, so both ends of an exchange can use identical strings.
 */
package com.zalneno.admin.protocol;

/**
 * Class AdminProtocol declares well-known requests and replies between the
 * administration tool and a router.
 *
 *
 */
public class AdminProtocol {
	public final static String MGMT_QUEUE = "swiftmqmgmt";
    public static final String MSG_TYPE = "msgtype";
    public static final String ROUTEINFO_REQUEST = "routeinforeq";
    public static final String ROUTEINFO_REPLY = "routeinforep";
    public static final String COMMAND_REQUEST = "command";
	public static final String INTERNAL_REQUEST = "internal";
	public static final String LEASE_REQUEST = "lease";

	public static final String MGMT_UPDATE = "mgmt_update";
	public final static String MGMT_ROUTERNAME_PROP = "MGMT_ROUTERNAME";
	public final static String MGMT_OPERATION_PROP = "MGMT_OPERATION";
	public final static String MGMT_TREEPATH_PROP = "MGMT_TREEPATH";
	public final static String MGMT_OPERATION_ENTITY_ADD = "MGMT_ENTITY_ADD";
	public final static String MGMT_OPERATION_ENTITY_REMOVE = "MGMT_ENTITY_REMOVE";
	public final static String MGMT_OPERATION_PROP_CHANGE = "MGMT_PROP_CHANGE";

    /**
     * Util.showResult matches the first element of a reply against ERROR and RESULT to choose an
     * error or a warning dialog; any other value, INFO included, falls through to an information
     * dialog.
     */
    public final static String ERROR = "Error:";
    public final static String INFO = "Information:";
    public final static String RESULT = "Result:";

    public final static String DIR_CONTEXT = "lc";
    public final static String CHANGE_CONTEXT = "cc";
    public final static String GET_CONTEXT_PROP = "getcontextprop";
    public final static String GET_CONTEXT_ENTITIES = "getcontextent";
    public final static String GET_CONFIG = "getconfig";

    public final static String ROUTER_AVAILABLE = "available";
    public final static String ROUTER_UNAVAILABLE = "unavailable";

}
