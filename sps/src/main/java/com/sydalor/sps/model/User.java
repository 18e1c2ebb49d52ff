package com.sydalor.sps.model;

import lombok.Data;

/**
 * 用户。属性名即 t_user 表的字段名，password 为 BCrypt 哈希。
 */
@Data
public class User {
    private Integer id;
    private String account;
    private String name;
    private String password;
}
