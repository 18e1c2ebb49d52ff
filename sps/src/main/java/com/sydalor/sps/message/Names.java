/*
 * Holds only string constants, each a bundle key, grouped by event: service start, stop and port
 * change; login, logout, session and password; device account check, binding, segment change,
 * removal and OS handling; connection and disconnection; shutdown; then the keys used as argument
 * values for results, reasons, action words and output segments. Title and detail keys come in
 * pairs, so a stored message names one of each.
 */
package com.sydalor.sps.message;

/**
 * Message names stored with a message, and (marked {@link Argument}) the names that appear as
 * argument values. Each name is a key of the i18n bundles.
 */
public interface Names {

	/**
	 * Start and stop have a single key each, with no title and detail split.
	 */
	String SPS_STARTED = "message.sps.started";
	String SPS_STOPPED = "message.sps.stopped";
	/**
	 * ClientsIT looks for this title key among the stored messages after a port change.
	 */
	String CHANGEPORT_TITLE = "message.changeport.title";
	String CHANGEPORT_DETAIL = "message.changeport.detail";

	String LOGINOK_TITLE = "message.loginok.title";
	String LOGINOK_DETAIL = "message.loginok.detail";
	String LOGINERROR_TITLE = "message.loginerror.title";
	String LOGINERROR_DETAIL = "message.loginerror.detail";
	String LOGINLOCKED_TITLE = "message.loginlocked.title";
	String LOGINLOCKED_DETAIL = "message.loginlocked.detail";
	String LOGOUT_TITLE = "message.logout.title";
	String LOGOUT_DETAIL = "message.logout.detail";
	String SESSIONTIMEOUT_TITLE = "message.sessiontimeout.title";
	String SESSIONTIMEOUT_DETAIL = "message.sessiontimeout.detail";
	String MODIFYPASSWORD_TITLE = "message.modifypassword.title";
	String MODIFYPASSWORD_DETAIL = "message.modifypassword.detail";
	/**
	 * Only a title key exists for a password reset; ClientsIT expects it to be stored after the
	 * interactive password change.
	 */
	String RESETPASSWORD_TITLE = "message.resetpassword.title";

	String VERIFYAUTH_TITLE = "message.verifyauth.title";
	String VERIFYAUTH_DETAIL = "message.verifyauth.detail";
	String BINDDEVICE_TITLE = "message.binddevice.title";
	String BINDDEVICE_DETAIL = "message.binddevice.detail";
	String CHANGESEGMENT_TITLE = "message.changesegment.title";
	String CHANGESEGMENT_DETAIL = "message.changesegment.detail";
	String DELETEDEVICE_TITLE = "message.deletedevice.title";
	String DELETEDEVICE_DETAIL = "message.deletedevice.detail";
	String WINPOWERDELETE_TITLE = "message.winpowerdelete.title";
	String WINPOWERDELETE_DETAIL = "message.winpowerdelete.detail";
	String HANDLEOS_TITLE = "message.handleos.title";
	String HANDLEOS_DETAIL = "message.handleos.detail";

	String CONNECTED_TITLE = "message.connected.title";
	String CONNECTED_DETAIL = "message.connected.detail";
	String DISCONNECT_TITLE = "message.disconnect.title";
	String DISCONNECT_DETAIL = "message.disconnect.detail";

	String SHUTDOWN_TITLE = "message.shutdown.title";
	String SHUTDOWN_DETAIL = "message.shutdown.detail";

	/**
	 * Result values, stored as argument values; NmcIT finds them in t_message args as
	 * result:message.operation_fail or result:message.operation_success.
	 */
	@Argument
	String OPERATION_SUCCESS = "message.operation_success";
	@Argument
	String OPERATION_FAIL = "message.operation_fail";

	@Argument
	String REASON_COMM_NETWORK = "reason.comm_network";
	@Argument
	String REASON_COMM_SERVICE = "reason.comm_service";
	/**
	 * This key keeps its mixed case, and bundle lookups match keys exactly as written.
	 */
	@Argument
	String REASON_COMMUNICATION_LOST = "reason.CommunicationLost";
	@Argument
	String REASON_UNCONNECTED = "reason.unconnected";
	@Argument
	String REASON_OUTPUTOFF = "reason.outputoff";

	@Argument
	String WORD_NONE = "word.none";
	@Argument
	String WORD_SHUTDOWN = "word.shutdown";
	@Argument
	String WORD_SLEEP = "word.sleep";
	@Argument
	String WORD_NOACTION = "word.noaction";

	/**
	 * Keys for output segments 0 to 2, the numbers a device's segment field can hold.
	 */
	@Argument
	String SEGMENT_0 = "ups.segment_0";
	@Argument
	String SEGMENT_1 = "ups.segment_1";
	@Argument
	String SEGMENT_2 = "ups.segment_2";
}
