/*
 * Moves SMS between the SQL tables and the gateways. The receiving hooks insert rows. The
 * getMessagesToSend* methods read due rows by gateway id and claim them. markMessage writes back
 * the outcome of each message by its database id. Every statement borrows its own connection from
 * ConnectionPool and hands it back in a finally block. start has to run first, because it creates
 * the pool that all the other methods borrow from.
 */
package cn.alvarex.jdsmsserver.interfaces;

import cn.alvarex.AGateway;
import cn.alvarex.InboundMessage;
import cn.alvarex.Message;
import cn.alvarex.OutboundMessage;
import cn.alvarex.Service;
import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.PhoneInfoCache;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * The SQL store of the server (interface "db1" by default), through the shared ConnectionPool.
 * Received messages and calls are written to tables.sms_in and tables.calls. The messages to send
 * are read from tables.sms_out by channel, from the gateway_id the console wrote: "*" or a modem
 * id (modems), "#" or "md" (cloud gateway), "$" or a phone number (phones), "@" (LoRa), "~"
 * (NB-IoT), "-" (BeiDou) or a device id of these, and "@M" (mail). Rows handed out are set to
 * 'Q' until markMessage records the result: 'S', back to 'U' (unsent, or failed with retries left)
 * or 'F' once the errors pass "retries".
 */
public class Database extends Interface<Integer> {

	public Database(String id, PropertiesConfiguration props, JDSMSServer server, InterfaceTypes type) {
		super(id, props, server, type);
		setDescription("Default database interface.");
	}

	/**
	 * Creates the pool (once) and puts back in the queue the rows left 'Q' by an earlier run.
	 */
	@Override
	public void start() throws Exception {
		// The pool is a singleton, so this check keeps a second start, or a second interface, from
		// building it again.
		if (!ConnectionPool.getInstance().isPoolCreate()) {
			ConnectionPool.getInstance().createPool();
		}
		// fetch only selects status 'U', so rows left claimed by a run that stopped before
		// markMessage would otherwise never be read again.
		update("update " + table("sms_out", "smsserver_out") + " set status = 'U' where status = 'Q'");
	}

	@Override
	public void messagesReceived(Collection<InboundMessage> msgList) throws Exception {
		// One prepared statement is reused for the whole list, with one executeUpdate per message.
		// A throw ends the loop, so the messages after the failing one are not inserted.
		String sql = "insert into " + table("sms_in", "smsserver_in")
				+ " (process,originator,type,encoding,message_date,receive_date,text,gateway_id,original_ref_no,original_receive_date)"
				+ " values(?,?,?,?,?,?,?,?,?,?)";
		Connection conn = ConnectionPool.getInstance().getConnection();
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sql);
			for (InboundMessage msg : msgList) {
				// The time is taken per message. It fills receive_date and also message_date when
				// the message carries no date of its own.
				Timestamp now = new Timestamp(System.currentTimeMillis());
				pstmt.setInt(1, 0);
				pstmt.setString(2, msg.getOriginator());
				// Status reports are stored with type 'S' and every other inbound type with 'I'.
				pstmt.setString(3, msg.getType() == Message.MessageTypes.STATUSREPORT ? "S" : "I");
				pstmt.setString(4, encodingCode(msg.getEncoding()));
				pstmt.setTimestamp(5, msg.getDate() == null ? now : new Timestamp(msg.getDate().getTime()));
				pstmt.setTimestamp(6, now);
				pstmt.setString(7, msg.getText());
				pstmt.setString(8, msg.getGatewayId());
				pstmt.setString(9, msg.getRefNo());
				// When there is no original receive date, the column gets SQL NULL.
				pstmt.setTimestamp(10, msg.getOriginalReceiveDate() == null ? null : new Timestamp(msg.getOriginalReceiveDate().getTime()));
				pstmt.executeUpdate();
			}
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
			// Returning the connection in finally keeps the pool from losing it when an insert
			// throws.
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}

	@Override
	public void LoRaMessagesReceived(Collection<InboundMessage> msgList) throws Exception {
		// LoRa messages go into the same table and columns as modem messages. Only their own
		// gateway_id sets them apart.
		messagesReceived(msgList);
	}

	@Override
	public void BDMessagesReceived(Collection<InboundMessage> msgList) throws Exception {
		messagesReceived(msgList);
	}

	@Override
	public void callReceived(String gatewayId, String callerId) throws Exception {
		// The call time is the moment of insertion, not a time reported by the modem.
		update("insert into " + table("calls", "smsserver_calls") + " (call_date,gateway_id,caller_id) values(?,?,?)",
				new Timestamp(System.currentTimeMillis()), gatewayId, callerId);
	}

	/** Modem messages whose send date has come. */
	@Override
	public List<OutboundMessage> getMessagesToSend() throws Exception {
		// modemIds lists the gateways Service holds at call time, so a modem added while running
		// is polled from the next call on.
		return fetch(modemIds(), "sent_date is not null and sent_date <= ?");
	}

	/** Modem messages with no send date. */
	@Override
	public List<OutboundMessage> getMessagesToSendNoDate() throws Exception {
		// This is the complement of getMessagesToSend: that query excludes rows whose sent_date is
		// null, and this one reads only those rows.
		return fetch(modemIds(), "sent_date is null");
	}

	public List<OutboundMessage> getMessagesToSendMail() throws Exception {
		return fetchDue(ids("@M"));
	}

	/**
	 * A row addressed to a phone number that PhoneInfoCache does not report as in use is not
	 * selected and stays 'U'.
	 */
	public List<OutboundMessage> getMessagesToSend4Phone() throws Exception {
		List<String> ids = ids("$");
		ids.addAll(PhoneInfoCache.getInstance().getUsingPhoneNos());
		return fetchDue(ids);
	}

	public List<OutboundMessage> getMessagesToSend4Gateway() throws Exception {
		// Both '#' and 'md' address the cloud gateway, so both go into the IN list.
		return fetchDue(ids("#", "md"));
	}

	public List<OutboundMessage> getMessagesToSendLora() throws Exception {
		List<String> ids = ids("@");
		// Besides '@', this takes the device ids LoRaDriver reports as in use, so rows naming an
		// idle device stay 'U'.
		ids.addAll(LoRaDriver.getInstance().getUsingLoraList());
		return fetchDue(ids);
	}

	public List<OutboundMessage> getMessagesToSendNbIoT() throws Exception {
		List<String> ids = ids("~");
		ids.addAll(NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList());
		return fetchDue(ids);
	}

	public List<OutboundMessage> getMessagesToSendBigDipper() throws Exception {
		List<String> ids = ids("-");
		ids.addAll(BDDeviceInfoGetter.getInstance().getUsingBDList());
		return fetchDue(ids);
	}

	@Override
	public void markMessage(OutboundMessage msg) throws Exception {
		String out = table("sms_out", "smsserver_out");
		if (msg.getMessageStatus() == OutboundMessage.MessageStatuses.SENT) {
			// Without a dispatch date, the time of marking is stored as sent_date.
			Timestamp sent = new Timestamp(msg.getDispatchDate() == null ? System.currentTimeMillis() : msg.getDispatchDate().getTime());
			// A null or empty gateway id leaves the row's gateway_id as it was. Otherwise the
			// column takes the message's gateway id.
			if (msg.getGatewayId() == null || msg.getGatewayId().isEmpty()) {
				update("update " + out + " set status = 'S', sent_date = ?, ref_no = ? where id = ?", sent, msg.getRefNo(), msg.getMessageID());
			} else {
				update("update " + out + " set status = 'S', sent_date = ?, ref_no = ?, gateway_id = ? where id = ?",
						sent, msg.getRefNo(), msg.getGatewayId(), msg.getMessageID());
			}
		} else if (msg.getMessageStatus() == OutboundMessage.MessageStatuses.FAILED) {
			// Example with retries 2 and errors starting at 0: the first two failures make errors
			// 1 and 2 and put the row back to 'U'. The third makes errors 3, which is greater than
			// 2, so the row turns 'F'. A message is therefore tried retries + 1 times.
			int retries = Integer.parseInt(getProperty("retries", "2").trim());
			// The increment runs before the status update, so the comparison sees the new count.
			// The two statements run on separately borrowed connections.
			update("update " + out + " set errors = errors + 1 where id = ?", msg.getMessageID());
			update("update " + out + " set status = case when errors > ? then 'F' else 'U' end where id = ?",
					retries, msg.getMessageID());
		} else {
			// Any other status puts the row back to 'U' without counting an error, so it is read
			// again at the next poll.
			update("update " + out + " set status = 'U' where id = ?", msg.getMessageID());
		}
		// The cache entry is removed under msg.getId(), a different getter from the getMessageID
		// used for the SQL rows.
		getMessageCache().remove(msg.getId());
	}

	/** The cloud gateway could not take these (no balance left): failed at once. */
	public void markMessages4GatewayFail(List<OutboundMessage> msgList) throws Exception {
		// Each message is set straight to 'F' with no errors increment, so the retries setting
		// does not apply here.
		for (OutboundMessage msg : msgList) {
			update("update " + table("sms_out", "smsserver_out") + " set status = 'F' where id = ?", msg.getMessageID());
		}
	}

	/**
	 * The name comes from the setting "<id>.tables.<key>", with the built-in name as the fallback.
	 */
	private String table(String key, String defaultName) {
		return getProperty("tables." + key, defaultName);
	}

	/**
	 * Returns a new ArrayList that callers can grow, since several callers addAll device ids to
	 * it.
	 */
	private static List<String> ids(String... codes) {
		List<String> ids = new ArrayList<String>();
		for (String code : codes) {
			ids.add(code);
		}
		return ids;
	}

	private static List<String> modemIds() {
		List<String> ids = ids("*");
		for (AGateway gateway : Service.getInstance().getGateways()) {
			ids.add(gateway.getGatewayId());
		}
		return ids;
	}

	private List<OutboundMessage> fetchDue(List<String> gatewayIds) throws Exception {
		// A row is due when it has no send date or a send date not later than now. fetch fills the
		// '?' with the current time.
		return fetch(gatewayIds, "(sent_date is null or sent_date <= ?)");
	}

	/**
	 * Reads up to batch_size unsent rows of these gateway ids, highest priority first, and sets
	 * them to 'Q'. A "?" in dateCondition is the current time.
	 */
	private List<OutboundMessage> fetch(List<String> gatewayIds, String dateCondition) throws Exception {
		List<OutboundMessage> list = new ArrayList<OutboundMessage>();
		StringBuilder in = new StringBuilder();
		// Adds one placeholder per gateway id, so three ids give "in (?,?,?)". Every caller passes
		// at least one code, so the list is never empty.
		for (int i = 0; i < gatewayIds.size(); i++) {
			in.append(i == 0 ? "?" : ",?");
		}
		String out = table("sms_out", "smsserver_out");
		String sql = "select id,type,recipient,text,create_date,originator,encoding,status_report,ref_no,gateway_id from " + out
				+ " where status = 'U' and gateway_id in (" + in + ") and " + dateCondition + " order by priority desc, id";
		Connection conn = ConnectionPool.getInstance().getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(sql);
			// setMaxRows caps the batch at batch_size (50 when unset). Rows beyond the cap stay
			// 'U' for a later poll.
			pstmt.setMaxRows(Integer.parseInt(getProperty("batch_size", "50").trim()));
			// Placeholders are numbered from 1. The gateway ids take 1 to size, and the timestamp
			// takes the next index, size + 1.
			int n = 1;
			for (String id : gatewayIds) {
				pstmt.setString(n++, id);
			}
			// Only a condition that contains a placeholder gets the current time. "sent_date is
			// null" has none, so nothing is bound for it.
			if (dateCondition.indexOf('?') != -1) {
				pstmt.setTimestamp(n, new Timestamp(System.currentTimeMillis()));
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				OutboundMessage msg = new OutboundMessage(rs.getString("recipient"), rs.getString("text"));
				msg.setMessageID(rs.getInt("id"));
				msg.setGatewayId(rs.getString("gateway_id"));
				msg.setEncoding(encoding(rs.getString("encoding")));
				msg.setFrom(rs.getString("originator"));
				msg.setStatusReport(rs.getInt("status_report") == 1);
				// When create_date is null, the message keeps whatever date OutboundMessage gave
				// it.
				if (rs.getTimestamp("create_date") != null) {
					msg.setDate(rs.getTimestamp("create_date"));
				}
				list.add(msg);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
		// Marking each returned row 'Q' makes the status = 'U' filter skip it on later polls until
		// markMessage writes a result.
		for (OutboundMessage msg : list) {
			update("update " + out + " set status = 'Q' where id = ?", msg.getMessageID());
		}
		if (list.size() > 0) {
			Logger.getInstance().logInfo("Database " + getId() + ": " + list.size() + " message(s) to send", null, null);
		}
		return list;
	}

	/**
	 * Binds params in order to placeholders 1 to n. A null goes in as a VARCHAR null, for example
	 * a missing ref_no or caller id.
	 */
	private static void update(String sql, Object... params) throws Exception {
		Connection conn = ConnectionPool.getInstance().getConnection();
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				if (params[i] == null) {
					pstmt.setNull(i + 1, Types.VARCHAR);
				} else {
					pstmt.setObject(i + 1, params[i]);
				}
			}
			pstmt.executeUpdate();
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
			ConnectionPool.getInstance().returnConnection(conn);
		}
	}

	/** The encoding column: '7', '8', 'U' (UCS2) or 'S' (string code of the devices). */
	private static String encodingCode(Message.MessageEncodings encoding) {
		// Any encoding not listed maps to 'U', including UCS2 and null.
		if (encoding == Message.MessageEncodings.ENC7BIT) {
			return "7";
		} else if (encoding == Message.MessageEncodings.ENC8BIT) {
			return "8";
		} else if (encoding == Message.MessageEncodings.SC) {
			return "S";
		}
		return "U";
	}

	/**
	 * This is the inverse of encodingCode. 'U', an unknown code or null all read back as UCS2.
	 */
	private static Message.MessageEncodings encoding(String code) {
		if ("7".equals(code)) {
			return Message.MessageEncodings.ENC7BIT;
		} else if ("8".equals(code)) {
			return Message.MessageEncodings.ENC8BIT;
		} else if ("S".equals(code)) {
			return Message.MessageEncodings.SC;
		}
		return Message.MessageEncodings.ENCUCS2;
	}
}
