package com.sydalor.sps.data;

import com.sydalor.sps.model.Device;
import com.sydalor.sps.model.Message;
import com.sydalor.sps.model.User;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 系统数据接口。
 */
public interface Delegator {

	/**
	 * 获取用户。
	 * @param account 账号
	 */
	User getUser(String account);

	/**
	 * 验证用户
	 * @param account 账号
	 * @param password 密码
	 * @return {@code true}成功，{@code false}失败。
	 */
	boolean authenticate(String account, String password);

	/**
	 * 修改密码。
	 * @param account 账号
	 * @param newPassword 密码
	 * @return {@code true}成功，{@code false}失败。
	 */
	boolean changePassword(String account, String newPassword);

	/**
	 * 获取配置。
	 * @param name 配置名.
	 * @return 配置值.
	 */
	String getConfig(String name);

	/**
	 * 设置配置。
	 * @param name 配置名.
	 * @param value 配置值.
	 */
	void setConfig(String name, String value);

	/**
	 * 获取所有配置。
	 * @return 配置集合对象。
	 */
	Map<String, String> getConfigs();

	/**
	 * 设置所有配置。
	 * @param configs 配置名值映射。
	 */
	void setConfigs(Map<String, String> configs);

	/**
	 * 重置缓存数据。
	 */
	void resetCache();

	/**
	 * 获取所有分段。
	 * @return 分段集合.
	 */
	List<Device> getDevices();

	/**
	 * 获取分段对象。
	 * @param id 如果是字符串类型则为分段UUID，否则为分段ID。
	 * @return 返回指定ID的分段。
	 */
	Device getDevice(Object id);

	/**
	 * 保存分段。
	 * @param item 分段对象。
	 */
	void saveDevice(Device item);

	/**
	 * 批量保存分段。
	 * @param items 分段对象。
	 */
	void saveDevices(Collection<Device> items);

	/**
	 * 批量删除分段。
	 * @param items 分段对象。
	 */
	void removeDevices(Collection<Device> items);

	/**
	 * 增加消息对象。
	 * @param type 消息类型。
	 * @param message 消息内容。
	 * @param detail 消息详情。
	 * @param data 消息数据。
	 */
	void addMessage(int type, String message, String detail, Map<String, String> data);

	/**
	 * 批量添加消息对象。
	 * @param items 消息集合。
	 */
	void addMessages(Collection<Message> items);

	/**
	 * 统计消息总数。
	 * @param query 查询参数。
	 * @return 消息总数。
	 */
	int countMessages(Map<String, Object> query);

	/**
	 * 删除消息对象。
	 * @param query 查询参数。
	 */
	void removeMessages(Map<String, Object> query);

	/**
	 * 获取消息集合。
	 * @param query 查询参数，查询参数：<table>
	 *            <tr>
	 *            <th>字段</th>
	 *            <th>类型</th>
	 *            <th>描述</th>
	 *            </tr>
	 *            <tbody>
	 *            <tr>
	 *            <td>type</td>
	 *            <td>=</td>
	 *            <td>String or Collection;</td>
	 *            </tr>
	 *            <tr>
	 *            <td>message</td>
	 *            <td>=</td>
	 *            <td>String or Collection;</td>
	 *            </tr>
	 *            <tr>
	 *            <td>detail</td>
	 *            <td>=</td>
	 *            <td>String or Collection;</td>
	 *            </tr>
	 *            <tr>
	 *            <td>args</td>
	 *            <td>=</td>
	 *            <td>String or Collection;</td>
	 *            </tr>
	 *            <tr>
	 *            <td>created >=</td>
	 *            <td>>=</td>
	 *            <td>java.util.Date;</td>
	 *            </tr>
	 *            <tr>
	 *            <td>created <=</td>
	 *            <td><=</td>
	 *            <td>java.util.Date;</td>
	 *            </tr>
	 *            </tbody>
	 *            </table>
	 * @param offset 偏移量。
	 * @param limited 最大返回数量。
	 * @return 返回消息集合。
	 */
	List<Message> getMessages(Map<String, Object> query, int offset, int limited);
}
