/*
 * Keeps the program's users, configuration, devices and messages in a SQLite file and implements
 * Delegator over it as one shared instance. The constructor builds four DAOs on one lazily created
 * data source, then runs the bundled setup script if the data file is missing or empty.
 * Configuration and devices are loaded into in-memory maps on first use and written through on
 * every change. Each configuration change also fires an EventBus event carrying the old and new
 * value. resetCache or removeDevices drop a map so that the next access reloads it from the
 * database.
 */
package com.sydalor.sps.data;

import com.sydalor.sps.SPS;
import com.sydalor.sps.message.MessageType;
import com.sydalor.sps.model.Config;
import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.Message;
import com.sydalor.sps.model.User;
import com.sydalor.sps.utils.CollectionUtils;
import com.sydalor.sps.utils.EventBus;
import com.sydalor.sps.utils.MapUtils;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteDataSource;
import org.springframework.security.crypto.bcrypt.BCrypt;

/**
 * 数据委派。
 */
public class DataDelegator implements Delegator {

	// 数据文件
	private static File dataFile = new File(SPS.getWorkBase(), "var/sps.dat");
	// 单实例
	private static Delegator delegator = new DataDelegator();

	/**
	 * Returns the instance created when the class loads; the constructor is private, so no other
	 * instance exists.
	 */
	public static Delegator getDelegator() {
		return delegator;
	}

	/**
	 * Set only when debug is enabled, which is why every log call first checks for null.
	 */
	private Logger log;
	/**
	 * Created by the first getRunner call and then shared by every DAO, since each QueryRunner
	 * wraps this same source.
	 */
	private DataSource dataSource;
	private UserDao userDao;
	private ConfigDao configDao;
	private DeviceDao deviceDao;
	private MessageDao messageDao;

	/**
	 * Null until ensureConfigCached fills it from t_config, keyed by config name; resetCache sets
	 * it back to null.
	 */
	private Map<String, Config> configMap;
	/**
	 * Keyed by device UUID in database row order; removeDevices and resetCache null it to force a
	 * reload.
	 */
	private Map<String, Device> deviceMap;

	private DataDelegator() {
		if (SPS.isDebugEnabled())
			log = LoggerFactory.getLogger(DataDelegator.class);

		userDao = new UserDao(getRunner());
		configDao = new ConfigDao(getRunner());
		deviceDao = new DeviceDao(getRunner());
		messageDao = new MessageDao(getRunner());

		// A zero-length file counts as missing, so an empty file also triggers schema setup; mkdir
		// creates only the immediate parent directory.
		if (!dataFile.exists() || dataFile.length() == 0L) {
			// 初始化数据文件
			if (!dataFile.getParentFile().exists())
				dataFile.getParentFile().mkdir();

			if (log != null)
				log.warn(String.format("Data file '%s' does not exist, try to create..", dataFile.getPath()));

			// Runs after the DAOs exist, because setupDb obtains its connection through getRunner.
			setupDb();
		}
	}

	@Override
	public User getUser(String account) {
		// A blank account returns null without querying; otherwise the first row whose account
		// matches is used.
		if (StringUtils.isNotBlank(account)) {
			List<User> items = userDao.getList(Collections.singletonMap(UserDao.ACCOUNT, account));
			return CollectionUtils.isNotEmpty(items) ? items.get(0) : null;
		}
		return null;
	}

	@Override
	public boolean authenticate(String account, String password) {
		User item = getUser(account);
		if (item != null && StringUtils.isNotBlank(password)) {
			// Only a stored value shaped like a bcrypt hash ($2, optional a/y/b, two digits, 53
			// salt-and-hash characters) is checked, so a null or non-hash stored password always
			// fails.
			if (item.getPassword() != null && Pattern.matches("\\A\\$2(a|y|b)?\\$(\\d\\d)\\$[./0-9A-Za-z]{53}", item.getPassword())) {
				return BCrypt.checkpw(password, item.getPassword());
			}
			return false;
		}
		return false;
	}

	@Override
	public boolean changePassword(String account, String newPassword) {
		User item = getUser(account);
		if (item != null && StringUtils.isNotBlank(newPassword)) {
			// Each call generates a fresh salt with the $2a prefix and log-rounds 7, producing a
			// hash that the pattern in authenticate accepts.
			item.setPassword(BCrypt.hashpw(newPassword, BCrypt.gensalt("$2a", 7)));
			userDao.update(item, Collections.singletonMap("id", item.getId()));
			// Listeners receive a null old value and the plain new password as the new value.
			EventBus.getInstance().fireEvent("password", null, newPassword);
			// setConfig fires its own event only when the flag is new or its value changes.
			setConfig("isPasswordReset", "yes");
			return true;
		}
		return false;
	}

	/**
	 * The lock covers only the first load; once the map exists, later calls return at once until
	 * resetCache nulls it.
	 */
	private void ensureConfigCached() {
		synchronized (this) {
			if (configMap == null) {
				configMap = MapUtils.createCaseInsensitiveMap(null, Config.class);
				List<Config> items = configDao.getList(Collections.<String, Object> emptyMap());
				if (CollectionUtils.isNotEmpty(items)) {
					for (Config item : items)
						configMap.put(item.getName(), item);
				}
			}
		}
	}

	@Override
	public String getConfig(String name) {
		ensureConfigCached();
		Config item = configMap.get(name);
		return item != null ? item.getValue() : null;
	}

	@Override
	public void setConfig(String name, String value) {
		ensureConfigCached();
		// A new name is inserted, takes the generated id and fires an event with a null old value.
		// An existing name is written and announced only when the value actually differs, so
		// setting the same value does nothing.
		if (!configMap.containsKey(name)) {
			Config item = new Config();
			item.setName(name);
			item.setValue(value);
			int id = configDao.insert(item);
			item.setId(id);
			configMap.put(name, item);
			EventBus.getInstance().fireEvent(name, null, value);
		}
		else {
			Config item = configMap.get(name);
			String oldValue = item.getValue();
			if (!Objects.equals(oldValue, value)) {
				item.setValue(value);
				configDao.update(item, Collections.singletonMap("id", item.getId()));
				configMap.put(name, item);
				EventBus.getInstance().fireEvent(name, oldValue, value);
			}
		}
	}

	@Override
	public Map<String, String> getConfigs() {
		ensureConfigCached();
		// Builds a fresh copy, so changes to the returned map never reach the cache or the
		// database.
		Map<String, String> props = new LinkedHashMap<String, String>();
		for (Config item : configMap.values())
			props.put(item.getName(), item.getValue());
		return props;
	}

	@Override
	public void setConfigs(Map<String, String> configs) {
		// A null or empty map returns early, so this method cannot be used to clear every setting.
		if (MapUtils.isEmpty(configs))
			return;
		ensureConfigCached();
		Map<String, String> caseInsensitiveConfigs = MapUtils.createCaseInsensitiveMap(configs, String.class);

		// 删除数据库中除存在于 `caseInsensitiveConfigs` 的配置项
		List<Config> items = new ArrayList<Config>(configMap.size());
		// Phase one deletes every cached name absent from the new map, removing it through the
		// iterator while looping; the events fire after the batch delete, each with a null new
		// value.
		for (Iterator<Map.Entry<String, Config>> it = configMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Config> entry = it.next();
			if (!caseInsensitiveConfigs.containsKey(entry.getKey())) {
				items.add(entry.getValue());
				it.remove();
			}
		}
		if (!items.isEmpty()) {
			configDao.deleteList(items);
			for (Config item : items)
				EventBus.getInstance().fireEvent(item.getName(), item.getValue(), null);
		}
		items.clear();

		// Works on a copy so that matched names can be removed, leaving only new names for the
		// insert phase; the caller's map is not modified.
		Map<String, String> map = new LinkedHashMap<String, String>(configs);
		// 更新数据库中已存在的配置项
		for (Iterator<Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			Config item = configMap.get(entry.getKey());
			if (item != null) {
				// Example: cache {a=1, b=2} and input {a=1, c=3}. b is deleted and fires 2→null. a
				// matches and is dropped without an event. c remains and is inserted, firing
				// null→3.
				if (!Objects.equals(item.getValue(), entry.getValue())) {
					String val = item.getValue();
					item.setValue(entry.getValue());
					configMap.put(item.getName(), item);
					// Events in this phase fire before updateList writes the changed rows.
					EventBus.getInstance().fireEvent(item.getName(), val, entry.getValue());
					items.add(item);
				}
				it.remove();
			}
		}
		if (!items.isEmpty())
			configDao.updateList(items);
		items.clear();

		for (Map.Entry<String, String> e : map.entrySet()) {
			// Blank names are skipped only here, so a blank key already in the cache can still be
			// updated.
			if (StringUtils.isNotBlank(e.getKey())) {
				Config item = new Config();
				item.setName(e.getKey());
				item.setValue(e.getValue());
				item.setId(configDao.insert(item));
				configMap.put(e.getKey(), item);
				EventBus.getInstance().fireEvent(item.getName(), null, item.getValue());
			}
		}
	}

	private void ensureDeviceCached() {
		synchronized (this) {
			if (deviceMap == null) {
				// The LinkedHashMap keeps the order of the rows loaded from t_device.
				deviceMap = Collections.synchronizedMap(new LinkedHashMap<String, Device>());
				List<Device> items = deviceDao.getList(Collections.<String, Object> emptyMap());
				if (CollectionUtils.isNotEmpty(items)) {
					for (Device item : items)
						deviceMap.put(item.getUuid(), item);
				}
			}
		}
	}

	@Override
	public void resetCache() {
		// The next read of configs or devices reloads them from the database.
		configMap = null;
		deviceMap = null;
	}

	@Override
	public List<Device> getDevices() {
		ensureDeviceCached();
		// Returns a snapshot list, so callers cannot alter the cache through it.
		return new ArrayList<Device>(deviceMap.values());
	}

	@Override
	public Device getDevice(Object id) {
		ensureDeviceCached();
		if (id != null) {
			// A String is looked up as a UUID key; any other type is compared with each device id
			// by equals in a linear scan, and a null id returns null.
			if (id instanceof String)
				return deviceMap.get(id);
			for (Device item : deviceMap.values()) {
				if (item.getId().equals(id))
					return item;
			}
		}
		return null;
	}

	@Override
	public void saveDevice(Device item) {
		if (log != null)
			log.info(String.format("saveDevice, id:%d", item.getId()));

		ensureDeviceCached();

		// When the UUID is already cached, the cached id is adopted, so saving a known device
		// updates its row instead of inserting a second one.
		Device cached = deviceMap.get(item.getUuid());
		if (cached != null)
			item.setId(cached.getId());

		// Without an id the device is inserted and takes the generated id; otherwise its row is
		// updated by id. Either way the passed object replaces the cached entry.
		if (item.getId() == null) {
			int id = deviceDao.insert(item);
			item.setId(id);
		}
		else
			deviceDao.update(item, Collections.singletonMap("id", item.getId()));
		deviceMap.put(item.getUuid(), item);
	}

	@Override
	public void saveDevices(Collection<Device> items) {
		ensureDeviceCached();
		for (Device item : items)
			saveDevice(item);
	}

	@Override
	public void removeDevices(Collection<Device> items) {
		if (log != null)
			log.info(String.format("removeDevices, id:%d", items.size() > 0 ? items.iterator().next().getId() : 0));

		ensureDeviceCached();
		// The whole cache is discarded rather than edited, so the next access reloads the
		// remaining devices.
		deviceDao.deleteList(items);
		deviceMap = null;
	}

	@Override
	public void removeMessages(Map<String, Object> query) {
		// The delete runs only when the count shows at least one matching row.
		if (countMessages(query) > 0)
			messageDao.delete(query);
	}

	@Override
	public void addMessage(int type, String message, String detail, Map<String, String> data) {
		Message item = new Message();
		item.setType(type);
		item.setMessage(message);
		// A blank or whitespace-only detail is stored as null.
		item.setDetail(StringUtils.trimToNull(detail));
		item.setArgs(data);
		item.setCreated(new Date());
		// Types listed in messageSet are not stored. For REMOTE messages isMqttCommIgnored runs
		// first and may delete the newest stored REMOTE row.
		if (!isMessageTypeDisabled(type) && !isMqttCommIgnored(item))
			messageDao.insert(item);
	}

	@Override
	public void addMessages(Collection<Message> items) {
		if (items != null) {
			// Disabled items are removed from the caller's own collection, so it must support
			// Iterator.remove.
			for (Iterator<Message> it = items.iterator(); it.hasNext();) {
				Message item = it.next();
				if (isMessageTypeDisabled(item.getType()))
					it.remove();
			}
		}
		if (CollectionUtils.isNotEmpty(items)) {
			// Every item without a creation time gets the same timestamp.
			Date time = new Date();
			for (Message item : items) {
				if (item.getCreated() == null)
					item.setCreated(time);
			}
			messageDao.insertList(items);
		}
	}

	@Override
	public int countMessages(Map<String, Object> query) {
		return messageDao.count(query);
	}

	@Override
	public List<Message> getMessages(Map<String, Object> query, int offset, int limited) {
		return messageDao.getList(query, offset, limited);
	}

	/**
	 * The data source is created once and reused; each call wraps it in a new QueryRunner.
	 */
	protected QueryRunner getRunner() {
		if (this.dataSource == null) {
			SQLiteDataSource dataSource = new SQLiteDataSource();
			dataSource.setUrl("jdbc:sqlite:" + dataFile.getPath());
			this.dataSource = dataSource;
		}
		return new QueryRunner(this.dataSource);
	}

	private boolean isMessageTypeDisabled(int type) {
		String item = String.valueOf(type);
		// messageSet holds comma-separated type numbers; "1,5" disables types 1 and 5. With no
		// such config, the split yields null and contains returns false, so nothing is disabled.
		String[] items = StringUtils.split(getConfig("messageSet"), ",");
		return ArrayUtils.contains(items, item);
	}

	// 同一IP在一秒内重复的类型5消息只保留新的一条
	private boolean isMqttCommIgnored(Message item) {
		// The query returns only the newest stored REMOTE row, because getList orders by id
		// descending with limit 1. Example: a new message created at 10.5s gives a cutoff of 9.5s,
		// so a stored one at 10.2s with the same "ip" arg is deleted.
		if (item.getType() == MessageType.REMOTE) {
			Map<String, Object> query = new HashMap<String, Object>();
			query.put("type", item.getType());
			List<Message> list = getMessages(query, 0, 1);
			if (list != null && list.size() == 1) {
				Message newest = list.get(0);
				Calendar ca = Calendar.getInstance();
				ca.setTime(item.getCreated());
				ca.add(Calendar.SECOND, -1);
				Date d = ca.getTime();
				if (d.before(newest.getCreated()) && Objects.equals(item.getArgs().get("ip"), newest.getArgs().get("ip"))) {
					// the older one goes and the new one is stored
					messageDao.deleteList(list);
					return false;
				}
			}
		}
		return false;
	}

	private void setupDb() {
		InputStream inputStream = null;
		// Starts empty, so if reading the script fails, the statement loop executes nothing.
		String[] tokens = new String[0];
		try {
			inputStream = getClass().getResourceAsStream("setup.sql");
			String str = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
			// The script is split on every semicolon, and each piece runs as its own statement, so
			// a semicolon inside a statement would split it.
			tokens = StringUtils.split(str, ";");
		}
		catch (Exception e) {
			if (log != null)
				log.error("Failed to create data file:" + dataFile.getName(), e);
		}
		finally {
			IOUtils.closeQuietly(inputStream);
		}

		Connection conn = null;
		Statement st = null;
		// The first failing statement stops the remaining ones, and the failure is not logged.
		try {
			conn = getRunner().getDataSource().getConnection();
			st = conn.createStatement();
			for (String sql : tokens)
				st.execute(sql);
		}
		catch (Exception e) {
			return;
		}
		finally {
			DbUtils.closeQuietly(conn);
			DbUtils.closeQuietly(st);
		}
	}

	public static class UserDao extends DaoSupport<User> {
		public static final String ACCOUNT = "account";

		public UserDao(QueryRunner runner) {
			super(runner, "t_user", User.class);
		}
	}

	public static class ConfigDao extends DaoSupport<Config> {
		public static final String NAME = "name";

		public ConfigDao(QueryRunner runner) {
			super(runner, "t_config", Config.class);
		}
	}

	public static class DeviceDao extends DaoSupport<Device> {
		public DeviceDao(QueryRunner runner) {
			super(runner, "t_device", Device.class);
		}

		@Override
		protected Object getBeanProperty(Device bean, PropertyDescriptor descriptor) throws Exception {
			Object o = descriptor.getReadMethod().invoke(bean);
			if ("segments".equals(descriptor.getName())) {
				int[] data = (int[]) o;
				if (data == null)
					data = new int[0];
				StringBuilder bf = new StringBuilder(20);
				for (int i = 0; i < data.length; i++) {
					if (i > 0)
						bf.append(',');
					bf.append(data[i]);
				}
				return bf.toString();
			}
			return o;
		}
	}

	public static class MessageDao extends DaoSupport<Message> {
		/**
		 * Conditions on fields in the first group are joined by AND; conditions on the second
		 * group are joined by OR inside one parenthesised group.
		 */
		private static final String[] fieldGroup1 = {"type", "created"};
		private static final String[] fieldGroup2 = {"message", "detail", "args"};

		public MessageDao(QueryRunner runner) {
			super(runner, "t_message", Message.class);
		}

		/**
		 * Returns a page of messages newest first; on an SQLException it prints to stderr and
		 * returns null.
		 */
		public List<Message> getList(Map<String, Object> params, int offset, int limited) {
			StringBuilder sql = new StringBuilder(100);
			Object[] args = new Object[0];
			sql.append("select * from ").append(table);
			if (MapUtils.isNotEmpty(params)) {
				args = getWhereArgs(params);
				sql.append(getWhereClause(params));
			}
			sql.append(" order by id desc ").append("limit ").append(limited).append(" offset ").append(offset);
			try {
				return runner.query(sql.toString(), new BeanListHandler<Message>(typeClass), args);
			}
			catch (SQLException e) {
				System.err.printf("Failed to execute query: %s, cause: %s\n", sql, e.getMessage());
				return null;
			}
		}

		@Override
		protected Object getBeanProperty(Message bean, PropertyDescriptor descriptor) throws Exception {
			Object value = super.getBeanProperty(bean, descriptor);
			if (value == null)
				return null;

			String name = descriptor.getName();
			// The args map is stored as "key:value" pairs joined by ';', and created is stored as
			// "yyyy-MM-dd HH:mm:ss" text.
			if ("args".equals(name)) {
				StringBuilder buffer = new StringBuilder(50);
				int i = 0;
				for (Object o : ((Map) value).entrySet()) {
					Map.Entry entry = (Map.Entry) o;
					if (i > 0)
						buffer.append(';');
					buffer.append(entry.getKey()).append(':').append(entry.getValue());
					++i;
				}
				return buffer.toString();
			}
			else if ("created".equals(name)) {
				Date d = (Date) value;
				return DateFormatUtils.format(d, "yyyy-MM-dd HH:mm:ss");
			}
			return value;
		}

		/**
		 * A key containing a space carries its own operator: "created >=" gives "created >= ?",
		 * while a plain key gives "key=?". A Collection value gives one placeholder per element
		 * joined by OR in parentheses, so an empty collection yields "()".
		 */
		private void addEntryClause(Map.Entry<String, Object> entry, StringBuilder sql) {
			if (entry.getValue() instanceof Collection) {
				sql.append('(');
				int j = 0;
				for (Object c : ((Collection) entry.getValue())) {
					if (j > 0)
						sql.append(" or ");
					if (entry.getKey().indexOf(' ') > 0)
						sql.append(entry.getKey()).append(' ');
					else
						sql.append(entry.getKey()).append('=');
					sql.append('?');
					++j;
				}
				sql.append(')');
			}
			else {
				if (entry.getKey().indexOf(' ') > 0)
					sql.append(entry.getKey()).append(' ');
				else
					sql.append(entry.getKey()).append('=');
				sql.append('?');
			}
		}

		@Override
		protected String getWhereClause(Map<String, Object> params) {
			StringBuilder sql = new StringBuilder(50);
			if (MapUtils.isNotEmpty(params)) {
				sql.append(" where ");

				// 组字段将使用OR逻辑(type与created组的字段将忽略)
				String[][] groups = new String[][] {fieldGroup1, fieldGroup2};
				List<String> clauses = new ArrayList<String>(3);
				for (int i = 0; i < groups.length; i++) {
					for (Map.Entry<String, Object> entry : params.entrySet()) {
						for (String field : groups[i]) {
							if (entry.getKey().startsWith(field)) {
								StringBuilder buf = new StringBuilder(20);
								addEntryClause(entry, buf);
								clauses.add(buf.toString());
							}
						}
					}
					if (!clauses.isEmpty()) {
						if (i == 0)
							sql.append(StringUtils.join(clauses, " and "));
						else {
							// An existing placeholder means the first group wrote a condition, so
							// the second group must be joined to it with AND.
							if (sql.indexOf("?") > 0)
								sql.append(" and ");
							if (clauses.size() > 1)
								sql.append('(').append(StringUtils.join(clauses, " or ")).append(')');
							else
								sql.append(clauses.get(0));
						}
					}
					clauses.clear();
				}
			}
			return sql.toString();
		}

		@Override
		protected Object[] getWhereArgs(Map<String, Object> params) {
			List<Object> args = new ArrayList<Object>();
			if (MapUtils.isNotEmpty(params)) {
				String[][] groups = new String[][] {fieldGroup1, fieldGroup2};
				// order type and created field.
				for (String[] fields : groups) {
					for (Map.Entry<String, Object> entry : params.entrySet()) {
						for (String field : fields) {
							if (entry.getKey().startsWith(field)) {
								if (entry.getValue() instanceof Collection) {
									for (Object c : ((Collection) entry.getValue()))
										args.add(c);
								}
								else
									args.add(entry.getValue());
							}
						}
					}
				}
			}
			return args.toArray(new Object[args.size()]);
		}
	}
}
