-- The program's database: one statement per table, each ending with ";". Tables are InnoDB (the
-- program saves an entity's rows in one transaction); ids come from auto_increment; a footer
-- table holds its main row's id in hId.

-- module unit: units of measure and their conversions
create table if not exists unit (
    id bigint not null auto_increment primary key,
    code varchar(40) not null default '',
    `desc` varchar(200) not null default '',
    iRev int not null default 0,
    createUid bigint not null default 0,
    createDate datetime null,
    lastModifyUid bigint not null default 0,
    lastModifyDate datetime null
) engine = InnoDB default charset = utf8mb4;

create table if not exists cunit (
    id bigint not null auto_increment primary key,
    hId bigint not null default 0,
    itemNo varchar(10) not null default '',
    unitId bigint not null default 0,
    ratioN decimal(18, 8) not null default 1,
    ratioD decimal(18, 8) not null default 1,
    key cunit_hId (hId)
) engine = InnoDB default charset = utf8mb4;

-- the program's scheduled jobs (CawJobLib) and the log of their runs
create table if not exists cawjob (
    id bigint not null auto_increment primary key,
    jobName varchar(200) not null default '',
    jobGroup varchar(100) not null default '',
    jobClass varchar(300) not null default '',
    jobMess varchar(200) not null default '',
    cronExpression varchar(100) not null default '',
    jsonData text null,
    schedule text null,
    startTime datetime null,
    endTime datetime null,
    nextTime datetime null,
    lastTime datetime null,
    unique key cawjob_jobName (jobName)
) engine = InnoDB default charset = utf8mb4;

create table if not exists cawjoblog (
    id bigint not null auto_increment primary key,
    jobName varchar(200) not null default '',
    jobGroup varchar(100) not null default '',
    jobTime datetime null,
    pass bit not null default 1,
    message text null,
    key cawjoblog_jobName (jobName)
) engine = InnoDB default charset = utf8mb4;
