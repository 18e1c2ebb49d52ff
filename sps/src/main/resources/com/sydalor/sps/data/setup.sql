create table t_user (
  id integer primary key autoincrement,
  account varchar(64) not null unique,
  name varchar(64),
  password varchar(128)
);
create table t_config (
  id integer primary key autoincrement,
  name varchar(64) not null,
  value text
);
create table t_device (
  id integer primary key autoincrement,
  uuid varchar(64) not null unique,
  type integer,
  name varchar(128),
  model varchar(64),
  sn varchar(64),
  address varchar(64),
  hostname varchar(128),
  segment integer,
  segments varchar(32),
  cluster integer,
  mqttAuth varchar(512)
);
create table t_message (
  id integer primary key autoincrement,
  type integer,
  message varchar(64),
  detail varchar(64),
  args text,
  created varchar(19)
);
create index i_message_created on t_message(created);
-- the administrator, default password Admin@123 (see README)
insert into t_user (account, name, password) values ('admin', 'Administrator', '$2a$07$wIQTcmXrVynTEG4Bq4No2OSbj2SwqrNA3P4SWB6azJwS1JsBpKXvm');