-- Схема базовой модели (PostgreSQL); повторная загрузка ничего не ломает
create table if not exists core_parameter (
    id bigserial primary key,
    code varchar(255) not null unique,
    value varchar(4000)
);
create table if not exists descriptor_group (
    id bigserial primary key,
    code varchar(255) not null unique,
    alphabetic_sort boolean not null default false
);
create table if not exists descriptor_group_attr (
    id bigserial primary key,
    code varchar(255) not null unique,
    is_collection boolean not null default false
);
create table if not exists descriptor_value (
    id bigserial primary key,
    group_id bigint not null references descriptor_group (id),
    parent_id bigint references descriptor_value (id),
    code varchar(255),
    value varchar(4000),
    short_value varchar(255),
    sort_index integer
);
create table if not exists descriptor_attr_value (
    id bigserial primary key,
    value_id bigint not null references descriptor_value (id) on delete cascade,
    group_attr_id bigint not null references descriptor_group_attr (id),
    attr_value varchar(4000)
);
create or replace view v_desc_attr_value as
    select av.id, av.value_id, ga.code, av.attr_value, ga.is_collection
    from descriptor_attr_value av
    join descriptor_group_attr ga on ga.id = av.group_attr_id;
create table if not exists adm_user (
    id bigserial primary key,
    login varchar(255) not null unique,
    name varchar(255)
);
create table if not exists adm_user_rule (
    id bigserial primary key,
    user_id bigint not null references adm_user (id) on delete cascade,
    rule varchar(255) not null
);
create or replace view v_adm_user_rule as
    select id, user_id, rule from adm_user_rule;
