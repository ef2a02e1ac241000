-- 工作流引擎的数据库表，DB2 和 Oracle 都可执行

-- 记录编号计数器 (IDUtils)
CREATE TABLE wf_recnum (
  rec_name VARCHAR(50) NOT NULL PRIMARY KEY,
  rec_value DECIMAL(19) NOT NULL
);

-- 用户、组成员、角色成员 (UserManager)
CREATE TABLE wf_user (
  user_id VARCHAR(50) NOT NULL PRIMARY KEY,
  user_name VARCHAR(100)
);
CREATE TABLE wf_user_group (
  user_id VARCHAR(50) NOT NULL,
  group_id VARCHAR(50) NOT NULL
);
CREATE TABLE wf_user_role (
  user_id VARCHAR(50) NOT NULL,
  role_id VARCHAR(50) NOT NULL
);

-- 流程实例
CREATE TABLE wf_wfentry (
  id DECIMAL(19) NOT NULL PRIMARY KEY,
  name VARCHAR(100),
  version INTEGER,
  state INTEGER,
  creator VARCHAR(50),
  create_date TIMESTAMP
);

-- 当前步骤和历史步骤
CREATE TABLE wf_currentstep (
  id DECIMAL(19) NOT NULL PRIMARY KEY,
  entry_id DECIMAL(19) NOT NULL,
  step_id INTEGER,
  action_id INTEGER,
  owner VARCHAR(50),
  start_date TIMESTAMP,
  due_date TIMESTAMP,
  finish_date TIMESTAMP,
  status VARCHAR(50),
  caller VARCHAR(50),
  subflow_id DECIMAL(19),
  dynamic_instance_id INTEGER
);
CREATE TABLE wf_historystep (
  id DECIMAL(19) NOT NULL PRIMARY KEY,
  entry_id DECIMAL(19) NOT NULL,
  step_id INTEGER,
  action_id INTEGER,
  owner VARCHAR(50),
  start_date TIMESTAMP,
  due_date TIMESTAMP,
  finish_date TIMESTAMP,
  status VARCHAR(50),
  caller VARCHAR(50),
  subflow_id DECIMAL(19),
  dynamic_instance_id INTEGER
);
CREATE TABLE wf_currentstep_prev (
  id DECIMAL(19) NOT NULL,
  previous_id DECIMAL(19) NOT NULL
);
CREATE TABLE wf_historystep_prev (
  id DECIMAL(19) NOT NULL,
  previous_id DECIMAL(19) NOT NULL
);

-- 任务
CREATE TABLE wf_task_info (
  task_id DECIMAL(19) NOT NULL PRIMARY KEY,
  wf_id DECIMAL(19),
  step_id INTEGER,
  action_id INTEGER,
  dynamic_instance_id INTEGER,
  task_name VARCHAR(200),
  task_type VARCHAR(2),
  task_status VARCHAR(2),
  sign_scale INTEGER,
  create_user_id VARCHAR(50),
  create_date TIMESTAMP,
  finish_date TIMESTAMP
);
CREATE TABLE wf_task_info_user (
  id DECIMAL(19) NOT NULL PRIMARY KEY,
  task_id DECIMAL(19),
  user_id VARCHAR(50),
  type VARCHAR(2),
  wf_id DECIMAL(19),
  step_id INTEGER,
  action_id INTEGER,
  dynamic_instance_id INTEGER,
  finish_status VARCHAR(2) DEFAULT '0',
  finish_date TIMESTAMP
);
CREATE TABLE wf_task_copy_user (
  id DECIMAL(19) NOT NULL PRIMARY KEY,
  task_id DECIMAL(19),
  user_id VARCHAR(50),
  type VARCHAR(2),
  wf_id DECIMAL(19),
  step_id INTEGER,
  action_id INTEGER,
  dynamic_instance_id INTEGER
);
CREATE TABLE wf_task_workitem (
  id DECIMAL(19) NOT NULL PRIMARY KEY,
  task_id DECIMAL(19),
  task_user_id DECIMAL(19),
  wf_id DECIMAL(19),
  step_id INTEGER,
  action_id INTEGER,
  dynamic_instance_id INTEGER,
  dispatch_date TIMESTAMP,
  sign_user_id VARCHAR(50),
  sign_date TIMESTAMP,
  finish_status VARCHAR(2),
  finish_date TIMESTAMP,
  is_grantor VARCHAR(1),
  grantor_id VARCHAR(50)
);

-- 主子流程实例关系和流程实例参数
CREATE TABLE wf_wfentry_sub (
  record_id DECIMAL(19) NOT NULL PRIMARY KEY,
  wf_id DECIMAL(19),
  sub_wf_id DECIMAL(19),
  is_sync VARCHAR(10),
  create_date TIMESTAMP
);
CREATE TABLE WF_WFENTRY_PARAM (
  record_id DECIMAL(19) NOT NULL PRIMARY KEY,
  wf_id DECIMAL(19),
  param_name VARCHAR(100),
  param_type VARCHAR(10),
  data_type VARCHAR(10),
  param_express VARCHAR(500),
  string_value VARCHAR(2000),
  int_value INTEGER,
  float_value DECIMAL(19,6),
  date_value TIMESTAMP,
  create_date TIMESTAMP
);

-- 动态分支(split)的执行记录：parent_id是split这一次执行的ID，dynamic_instance_id是它产生的动态实例
CREATE TABLE wf_split_record (
  wf_id DECIMAL(19),
  child_type VARCHAR(20),
  parent_id INTEGER,
  dynamic_instance_id INTEGER
);
-- 动态实例参数
CREATE TABLE wf_dynamic_param (
  dynamic_instance_id INTEGER,
  param_code VARCHAR(50),
  param_value VARCHAR(500)
);

-- 数据库中保存的流程定义 (OracleWorkflowFactory)
CREATE TABLE WF_WORKFLOWDEFS (
  WF_NAME VARCHAR(100) NOT NULL,
  WF_DESCRIPTION VARCHAR(500),
  WF_DEFINITION CLOB,
  WF_VERSION INTEGER NOT NULL,
  WF_POSITION CLOB,
  WF_RUN VARCHAR(2)
);

-- 定时器测试记录 (TestTimer)
CREATE TABLE fcs_dw (
  sdwid VARCHAR(20),
  sdwcode VARCHAR(20),
  sdwname VARCHAR(100)
);
