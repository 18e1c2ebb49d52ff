/*
 * A single configuration entry, a name with its value kept as text, so numeric settings are parsed
 * by whoever reads them.
 */
package com.sydalor.sps.model;

import lombok.Data;

/**
 * 配置项。属性名即 t_config 表的字段名。
 */
@Data
public class Config {
    private Integer id;
    private String name;
    private String value;
}
