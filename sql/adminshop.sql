-- Схема базы данных AdminShop: таблицы и функции sf_*, которые вызывает программа.
-- Загрузка: psql -v ON_ERROR_STOP=1 -d adminshop -f sql/adminshop.sql

-- Станции (магазины)
CREATE TABLE sd_ident (
  id       integer PRIMARY KEY,
  title    text NOT NULL,
  n1       integer NOT NULL DEFAULT 0,
  n2       integer NOT NULL DEFAULT 0,
  n3       integer NOT NULL DEFAULT 0,
  n4       integer NOT NULL DEFAULT 0,
  n5       integer NOT NULL DEFAULT 0,
  doc_num  integer NOT NULL DEFAULT 0,
  inn_kpp  text NOT NULL DEFAULT '',
  address  text NOT NULL DEFAULT '',
  bank     text NOT NULL DEFAULT '',
  deleted  boolean NOT NULL DEFAULT false,
  typ      integer NOT NULL DEFAULT 1 CHECK (typ BETWEEN 0 AND 4), -- 0 Локальный
  level    integer NOT NULL DEFAULT 5 CHECK (level BETWEEN 1 AND 5)
);
INSERT INTO sd_ident (id, title, n1, n2, n3, n4, n5, doc_num, typ) VALUES (1, 'АЗС 1', 1, 1, 1, 1, 1, 1, 0);

-- Идентификатор локальной станции
CREATE FUNCTION sf_get_cur_id_shop() RETURNS integer AS $$
  SELECT id FROM sd_ident WHERE typ = 0 AND NOT deleted ORDER BY id LIMIT 1
$$ LANGUAGE sql STABLE;

-- Без активной локальной станции строки нет
CREATE FUNCTION sf_get_local_ident_path() RETURNS SETOF text AS $$
  SELECT n1 || '-' || n2 || '-' || n3 || '-' || n4 || '-' || n5 FROM sd_ident WHERE id = sf_get_cur_id_shop()
$$ LANGUAGE sql STABLE;

CREATE FUNCTION sf_get_ident_list() RETURNS TABLE (id integer, doc_num integer, title text, deleted boolean, typ integer) AS $$
  SELECT id, doc_num, title, deleted, typ FROM sd_ident ORDER BY id
$$ LANGUAGE sql STABLE;

CREATE FUNCTION sf_get_ident_info(p_id integer) RETURNS TABLE (id integer, title text, n1 integer, n2 integer, n3 integer, n4 integer, n5 integer,
    doc_num integer, inn_kpp text, address text, bank text, deleted boolean, typ integer, level integer) AS $$
  SELECT id, title, n1, n2, n3, n4, n5, doc_num, inn_kpp, address, bank, deleted, typ, level FROM sd_ident WHERE id = p_id
$$ LANGUAGE sql STABLE;

CREATE FUNCTION sf_do_ident_add(p_id integer, p_title text, p_n1 integer, p_n2 integer, p_n3 integer, p_n4 integer, p_n5 integer,
    p_doc_num integer, p_inn_kpp text, p_address text, p_bank text, p_typ integer, p_level integer) RETURNS void AS $$
BEGIN
  IF EXISTS (SELECT 1 FROM sd_ident WHERE id = p_id) THEN
    RAISE EXCEPTION 'Магазин с идентификатором % уже существует.', p_id;
  END IF;
  INSERT INTO sd_ident (id, title, n1, n2, n3, n4, n5, doc_num, inn_kpp, address, bank, typ, level)
  VALUES (p_id, p_title, p_n1, p_n2, p_n3, p_n4, p_n5, p_doc_num, p_inn_kpp, p_address, p_bank, p_typ, p_level);
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION sf_do_ident_change(p_old integer, p_id integer, p_title text, p_n1 integer, p_n2 integer, p_n3 integer, p_n4 integer, p_n5 integer,
    p_doc_num integer, p_inn_kpp text, p_address text, p_bank text, p_typ integer, p_level integer) RETURNS void AS $$
BEGIN
  IF p_id <> p_old AND EXISTS (SELECT 1 FROM sd_ident WHERE id = p_id) THEN
    RAISE EXCEPTION 'Магазин с идентификатором % уже существует.', p_id;
  END IF;
  UPDATE sd_ident SET id = p_id, title = p_title, n1 = p_n1, n2 = p_n2, n3 = p_n3, n4 = p_n4, n5 = p_n5, doc_num = p_doc_num,
         inn_kpp = p_inn_kpp, address = p_address, bank = p_bank, typ = p_typ, level = p_level
   WHERE id = p_old;
  IF NOT FOUND THEN
    RAISE EXCEPTION 'Магазин с идентификатором % не найден.', p_old;
  END IF;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION sf_do_ident_del(p_id integer, p_flag boolean) RETURNS void AS $$
  UPDATE sd_ident SET deleted = p_flag WHERE id = p_id
$$ LANGUAGE sql;

-- Права: по одному на вкладку
CREATE TABLE sd_rule (
  id    integer PRIMARY KEY,
  title text NOT NULL
);
INSERT INTO sd_rule VALUES
  (3, 'Настройка'), (4, 'Магазины'), (5, 'Политика групп'), (7, 'Кассы'), (8, 'Резервуары'), (10, 'Настройка log'),
  (24, 'Операторы'), (26, 'Список групп АЗС'), (27, 'Настройка списка доступных групп АЗС'),
  (28, 'Настройка списка доступных АЗС'), (29, 'Склады'), (64, 'Рабочие места');

-- Группы пользователей, их права и пользователи
CREATE TABLE sd_group_user (
  id      serial PRIMARY KEY,
  id_shop integer NOT NULL REFERENCES sd_ident (id) ON UPDATE CASCADE,
  title   text NOT NULL,
  UNIQUE (id_shop, title)
);

CREATE TABLE sd_group_user_rule (
  id_group_user integer NOT NULL REFERENCES sd_group_user (id) ON DELETE CASCADE,
  id_rule       integer NOT NULL REFERENCES sd_rule (id),
  PRIMARY KEY (id_group_user, id_rule)
);

CREATE TABLE sd_user_list (
  id            serial PRIMARY KEY,
  id_shop       integer NOT NULL REFERENCES sd_ident (id) ON UPDATE CASCADE,
  id_group_user integer NOT NULL REFERENCES sd_group_user (id),
  title         text NOT NULL,
  password      text NOT NULL, -- md5 пароля
  active        boolean NOT NULL DEFAULT true,
  deleted       boolean NOT NULL DEFAULT false,
  UNIQUE (id_shop, title)
);

CREATE TABLE sd_user_list_param_type (
  typ   integer PRIMARY KEY, -- 0 телефон, 1 почта, 100..300 рассылки сообщений
  title text NOT NULL
);
INSERT INTO sd_user_list_param_type VALUES (0, 'Телефон'), (1, 'Почта');

CREATE TABLE sd_user_list_param (
  id_shop integer NOT NULL REFERENCES sd_ident (id) ON UPDATE CASCADE,
  id_user integer NOT NULL REFERENCES sd_user_list (id) ON DELETE CASCADE,
  typ     integer NOT NULL REFERENCES sd_user_list_param_type (typ),
  val     text NOT NULL,
  PRIMARY KEY (id_shop, id_user, typ)
);

INSERT INTO sd_group_user (id_shop, title) VALUES (1, 'Администраторы');
INSERT INTO sd_group_user_rule SELECT 1, id FROM sd_rule;
INSERT INTO sd_user_list (id_shop, id_group_user, title, password) VALUES (1, 1, 'Администратор', md5('admin'));

CREATE FUNCTION sf_get_active_user_list(integer) RETURNS SETOF text AS $$
  SELECT title FROM sd_user_list WHERE id_shop = sf_get_cur_id_shop() AND active AND NOT deleted ORDER BY id
$$ LANGUAGE sql STABLE;

CREATE FUNCTION sf_do_login_check(integer, p_user text, p_password text) RETURNS integer AS $$
DECLARE
  v_id integer;
BEGIN
  SELECT id INTO v_id FROM sd_user_list
   WHERE id_shop = sf_get_cur_id_shop() AND title = p_user AND password = md5(p_password) AND active AND NOT deleted;
  IF v_id IS NULL THEN
    RAISE EXCEPTION 'Неверное имя пользователя или пароль.';
  END IF;
  RETURN v_id;
END
$$ LANGUAGE plpgsql STABLE;

CREATE FUNCTION sf_get_user_list_rule(p_user integer) RETURNS TABLE (id integer, value integer) AS $$
  SELECT r.id, CASE WHEN gr.id_rule IS NULL THEN 0 ELSE 1 END
    FROM sd_rule r
    LEFT JOIN sd_group_user_rule gr ON gr.id_rule = r.id
     AND gr.id_group_user = (SELECT id_group_user FROM sd_user_list WHERE id = p_user)
   ORDER BY r.id
$$ LANGUAGE sql STABLE;

-- Группа пользователя по наименованию на текущей станции, иначе исключение
CREATE FUNCTION sf_find_group_user(p_title text) RETURNS integer AS $$
DECLARE
  v_id integer;
BEGIN
  SELECT id INTO v_id FROM sd_group_user WHERE id_shop = sf_get_cur_id_shop() AND title = p_title;
  IF v_id IS NULL THEN
    RAISE EXCEPTION 'Группа "%" не найдена.', p_title;
  END IF;
  RETURN v_id;
END
$$ LANGUAGE plpgsql STABLE;

-- Пользователь по имени на текущей станции, иначе исключение
CREATE FUNCTION sf_find_user(p_title text) RETURNS integer AS $$
DECLARE
  v_id integer;
BEGIN
  SELECT id INTO v_id FROM sd_user_list WHERE id_shop = sf_get_cur_id_shop() AND title = p_title;
  IF v_id IS NULL THEN
    RAISE EXCEPTION 'Пользователь "%" не найден.', p_title;
  END IF;
  RETURN v_id;
END
$$ LANGUAGE plpgsql STABLE;

CREATE FUNCTION sf_get_group_user_list() RETURNS SETOF text AS $$
  SELECT title FROM sd_group_user WHERE id_shop = sf_get_cur_id_shop() ORDER BY id
$$ LANGUAGE sql STABLE;

CREATE FUNCTION sf_do_group_user_add(p_title text) RETURNS void AS $$
BEGIN
  IF trim(p_title) = '' THEN
    RAISE EXCEPTION 'Не введено наименование группы.';
  END IF;
  IF EXISTS (SELECT 1 FROM sd_group_user WHERE id_shop = sf_get_cur_id_shop() AND title = p_title) THEN
    RAISE EXCEPTION 'Группа "%" уже существует.', p_title;
  END IF;
  INSERT INTO sd_group_user (id_shop, title) VALUES (sf_get_cur_id_shop(), p_title);
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION sf_do_group_user_change(p_old text, p_title text) RETURNS void AS $$
DECLARE
  v_id integer := sf_find_group_user(p_old);
BEGIN
  IF trim(p_title) = '' THEN
    RAISE EXCEPTION 'Не введено наименование группы.';
  END IF;
  IF EXISTS (SELECT 1 FROM sd_group_user WHERE id_shop = sf_get_cur_id_shop() AND title = p_title AND id <> v_id) THEN
    RAISE EXCEPTION 'Группа "%" уже существует.', p_title;
  END IF;
  UPDATE sd_group_user SET title = p_title WHERE id = v_id;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION sf_do_group_user_del(p_title text) RETURNS void AS $$
DECLARE
  v_id integer := sf_find_group_user(p_title);
BEGIN
  IF EXISTS (SELECT 1 FROM sd_user_list WHERE id_group_user = v_id) THEN
    RAISE EXCEPTION 'В группе "%" есть пользователи, удаление невозможно.', p_title;
  END IF;
  DELETE FROM sd_group_user WHERE id = v_id;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION sf_get_group_user_info(p_title text) RETURNS TABLE (id integer, title text, held boolean) AS $$
  SELECT r.id, r.title, gr.id_rule IS NOT NULL
    FROM sd_rule r
    LEFT JOIN sd_group_user_rule gr ON gr.id_rule = r.id AND gr.id_group_user = sf_find_group_user(p_title)
   ORDER BY r.id
$$ LANGUAGE sql STABLE;

CREATE FUNCTION sf_do_group_user_role_add(p_title text, p_rule integer, p_flag boolean) RETURNS void AS $$
DECLARE
  v_id integer := sf_find_group_user(p_title);
BEGIN
  IF p_flag THEN
    INSERT INTO sd_group_user_rule VALUES (v_id, p_rule) ON CONFLICT DO NOTHING;
  ELSE
    DELETE FROM sd_group_user_rule WHERE id_group_user = v_id AND id_rule = p_rule;
  END IF;
END
$$ LANGUAGE plpgsql;

-- Дерево: строка (0, группа), за ней строки (1, пользователь) её пользователей
CREATE FUNCTION sf_get_user_list() RETURNS TABLE (typ integer, title text) AS $$
  SELECT t.typ, t.title FROM (
    SELECT 0 AS typ, g.id AS id_group, 0 AS id, g.title FROM sd_group_user g WHERE g.id_shop = sf_get_cur_id_shop()
    UNION ALL
    SELECT 1, u.id_group_user, u.id, u.title FROM sd_user_list u WHERE u.id_shop = sf_get_cur_id_shop()
  ) t ORDER BY t.id_group, t.typ, t.id
$$ LANGUAGE sql STABLE;

CREATE FUNCTION sf_get_user_list_info(p_title text) RETURNS TABLE (id_o integer, otitle text, del boolean, act boolean) AS $$
  SELECT id, title, deleted, active FROM sd_user_list WHERE id_shop = sf_get_cur_id_shop() AND title = p_title
$$ LANGUAGE sql STABLE;

CREATE FUNCTION sf_do_user_list_add(p_title text, p_group text, p_password text, p_active boolean) RETURNS integer AS $$
DECLARE
  v_id integer;
BEGIN
  IF trim(p_title) = '' THEN
    RAISE EXCEPTION 'Не введено имя пользователя.';
  END IF;
  IF EXISTS (SELECT 1 FROM sd_user_list WHERE id_shop = sf_get_cur_id_shop() AND title = p_title) THEN
    RAISE EXCEPTION 'Пользователь "%" уже существует.', p_title;
  END IF;
  INSERT INTO sd_user_list (id_shop, id_group_user, title, password, active)
  VALUES (sf_get_cur_id_shop(), sf_find_group_user(p_group), p_title, md5(p_password), p_active)
  RETURNING id INTO v_id;
  RETURN v_id;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION sf_do_user_list_change(p_old text, p_title text, p_group text, p_active boolean) RETURNS void AS $$
DECLARE
  v_id integer := sf_find_user(p_old);
BEGIN
  IF trim(p_title) = '' THEN
    RAISE EXCEPTION 'Не введено имя пользователя.';
  END IF;
  IF EXISTS (SELECT 1 FROM sd_user_list WHERE id_shop = sf_get_cur_id_shop() AND title = p_title AND id <> v_id) THEN
    RAISE EXCEPTION 'Пользователь "%" уже существует.', p_title;
  END IF;
  UPDATE sd_user_list SET title = p_title, id_group_user = sf_find_group_user(p_group), active = p_active WHERE id = v_id;
END
$$ LANGUAGE plpgsql;

-- Удаляет пользователя или восстанавливает удалённого
CREATE FUNCTION sf_do_user_list_del(p_title text) RETURNS void AS $$
  UPDATE sd_user_list SET deleted = NOT deleted WHERE id = sf_find_user(p_title)
$$ LANGUAGE sql;

CREATE FUNCTION sf_do_user_list_pass_change(p_title text, p_password text) RETURNS void AS $$
  UPDATE sd_user_list SET password = md5(p_password) WHERE id = sf_find_user(p_title)
$$ LANGUAGE sql;

-- Настройки станции
CREATE TABLE sd_local_conf_type_group (
  id    integer PRIMARY KEY,
  title text NOT NULL
);
INSERT INTO sd_local_conf_type_group VALUES (1, 'Общие');

-- type_op: буква b, i, m или t, символ-разделитель, затем значения через ';'
CREATE TABLE sd_local_conf_type (
  id            integer PRIMARY KEY,
  title         text NOT NULL,
  type_op       text NOT NULL,
  default_value text,
  type_r        integer NOT NULL REFERENCES sd_local_conf_type_group (id),
  description   text NOT NULL DEFAULT '',
  mask          integer
);
INSERT INTO sd_local_conf_type VALUES
  (129, 'Запрет изменения справочников станций', 'b:', '0', 1, 'Если включено, справочники станций на этой станции изменять нельзя.', 0);

CREATE TABLE sd_local_conf (
  id_local_conf_type integer PRIMARY KEY REFERENCES sd_local_conf_type (id),
  local_value        text
);

CREATE VIEW sv_conf_local AS
  SELECT t.id AS id_local_conf_type, c.local_value
    FROM sd_local_conf_type t LEFT JOIN sd_local_conf c ON c.id_local_conf_type = t.id;

CREATE FUNCTION sf_get_one_local_conf(p_id integer) RETURNS text AS $$
  SELECT COALESCE(c.local_value, t.default_value)
    FROM sd_local_conf_type t LEFT JOIN sd_local_conf c ON c.id_local_conf_type = t.id
   WHERE t.id = p_id
$$ LANGUAGE sql STABLE;

CREATE FUNCTION sf_do_local_conf_change(p_id integer, p_value text) RETURNS void AS $$
  INSERT INTO sd_local_conf VALUES (p_id, p_value)
  ON CONFLICT (id_local_conf_type) DO UPDATE SET local_value = EXCLUDED.local_value
$$ LANGUAGE sql;

-- Заменяет пересчёт штрихкодов товарной части, которая в эту программу не входит:
-- функция только принимает путь кодов станции.
CREATE FUNCTION gf_do_recalc_barcode(p_path text) RETURNS void AS $$
BEGIN
END
$$ LANGUAGE plpgsql;

-- Типы записей журнала
CREATE TABLE sd_local_log_type (
  log_type    integer NOT NULL,
  log_subtype integer NOT NULL,
  title       text NOT NULL,
  value       boolean NOT NULL DEFAULT false,
  PRIMARY KEY (log_type, log_subtype)
);

-- Группы станций
CREATE TABLE sd_group_ident_rule (
  id    integer PRIMARY KEY,
  title text NOT NULL
);
INSERT INTO sd_group_ident_rule VALUES (1, 'АЗС может входить только в одну группу с этим правилом');

CREATE TABLE sd_group_ident (
  id     serial PRIMARY KEY,
  title  text NOT NULL UNIQUE,
  access integer[] NOT NULL DEFAULT '{}'
);

CREATE TABLE sd_group_ident_list (
  id_group_ident integer NOT NULL REFERENCES sd_group_ident (id) ON DELETE CASCADE,
  id_shop        integer NOT NULL REFERENCES sd_ident (id) ON UPDATE CASCADE,
  PRIMARY KEY (id_group_ident, id_shop)
);

-- Группа станций по наименованию, иначе исключение
CREATE FUNCTION sf_find_group_ident(p_title text) RETURNS integer AS $$
DECLARE
  v_id integer;
BEGIN
  SELECT id INTO v_id FROM sd_group_ident WHERE title = p_title;
  IF v_id IS NULL THEN
    RAISE EXCEPTION 'Группа АЗС "%" не найдена.', p_title;
  END IF;
  RETURN v_id;
END
$$ LANGUAGE plpgsql STABLE;

CREATE FUNCTION sf_do_group_ident_add(p_title text) RETURNS void AS $$
BEGIN
  IF trim(p_title) = '' THEN
    RAISE EXCEPTION 'Не введено наименование группы АЗС.';
  END IF;
  IF EXISTS (SELECT 1 FROM sd_group_ident WHERE title = p_title) THEN
    RAISE EXCEPTION 'Группа АЗС "%" уже существует.', p_title;
  END IF;
  INSERT INTO sd_group_ident (title) VALUES (p_title);
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION sf_do_group_ident_change(p_old text, p_title text) RETURNS void AS $$
DECLARE
  v_id integer := sf_find_group_ident(p_old);
BEGIN
  IF trim(p_title) = '' THEN
    RAISE EXCEPTION 'Не введено наименование группы АЗС.';
  END IF;
  IF EXISTS (SELECT 1 FROM sd_group_ident WHERE title = p_title AND id <> v_id) THEN
    RAISE EXCEPTION 'Группа АЗС "%" уже существует.', p_title;
  END IF;
  UPDATE sd_group_ident SET title = p_title WHERE id = v_id;
END
$$ LANGUAGE plpgsql;

CREATE FUNCTION sf_do_group_ident_del(p_title text) RETURNS void AS $$
  DELETE FROM sd_group_ident WHERE id = sf_find_group_ident(p_title)
$$ LANGUAGE sql;

CREATE FUNCTION sf_get_group_ident_info(p_title text) RETURNS TABLE (id_o integer, title_o text, value_o integer) AS $$
  SELECT s.id, s.title, CASE WHEN l.id_shop IS NULL THEN 0 ELSE 1 END
    FROM sd_ident s
    LEFT JOIN sd_group_ident_list l ON l.id_shop = s.id AND l.id_group_ident = sf_find_group_ident(p_title)
   ORDER BY s.id
$$ LANGUAGE sql STABLE;

CREATE FUNCTION sf_get_group_ident_rule(p_title text) RETURNS TABLE (id integer, title text, applied boolean) AS $$
  SELECT r.id, r.title, r.id = ANY (g.access)
    FROM sd_group_ident_rule r, sd_group_ident g
   WHERE g.id = sf_find_group_ident(p_title)
   ORDER BY r.id
$$ LANGUAGE sql STABLE;

CREATE FUNCTION sf_do_group_list_ident_add(p_title text, p_shop integer, p_flag boolean) RETURNS void AS $$
DECLARE
  v_id integer := sf_find_group_ident(p_title);
BEGIN
  IF p_flag THEN
    INSERT INTO sd_group_ident_list VALUES (v_id, p_shop) ON CONFLICT DO NOTHING;
  ELSE
    DELETE FROM sd_group_ident_list WHERE id_group_ident = v_id AND id_shop = p_shop;
  END IF;
END
$$ LANGUAGE plpgsql;

-- Станции и группы станций, видимые группе пользователей (id = sd_group_user.id)
CREATE TABLE sd_group_user_azslist (
  id            integer NOT NULL REFERENCES sd_group_user (id) ON DELETE CASCADE,
  id_shop       integer NOT NULL REFERENCES sd_ident (id) ON UPDATE CASCADE,
  id_shopaccess integer NOT NULL REFERENCES sd_ident (id) ON UPDATE CASCADE ON DELETE CASCADE,
  PRIMARY KEY (id, id_shop, id_shopaccess)
);

CREATE TABLE sd_group_user_azsgrouplist (
  id                 integer NOT NULL REFERENCES sd_group_user (id) ON DELETE CASCADE,
  id_shop            integer NOT NULL REFERENCES sd_ident (id) ON UPDATE CASCADE,
  id_shopgroupaccess integer NOT NULL REFERENCES sd_group_ident (id) ON DELETE CASCADE,
  PRIMARY KEY (id, id_shop, id_shopgroupaccess)
);

-- Кассы: каждая запись - новая версия кассы (id_shop, place, num), действует последняя
CREATE TABLE sd_kassalist (
  id_shop   integer NOT NULL REFERENCES sd_ident (id) ON UPDATE CASCADE,
  place     integer NOT NULL,
  num       integer NOT NULL,
  model     text NOT NULL,
  maker_num numeric(16, 0) NOT NULL,
  reg_num   numeric(16, 0) NOT NULL,
  reg_date  date,
  deleted   boolean NOT NULL DEFAULT false,
  timebeg   timestamp NOT NULL DEFAULT now(),
  PRIMARY KEY (id_shop, place, num, timebeg)
);

-- Рабочие места
CREATE TABLE sd_placelist (
  id_shop      integer NOT NULL REFERENCES sd_ident (id) ON UPDATE CASCADE,
  place        integer NOT NULL,
  title        text NOT NULL,
  window_title text NOT NULL,
  ip           text NOT NULL,
  typ          integer NOT NULL,
  PRIMARY KEY (id_shop, place)
);

-- Сорта топлива: INSERT INTO pd_products (id, title) VALUES (1, 'АИ-92');
CREATE TABLE pd_products (
  id    integer PRIMARY KEY,
  title text NOT NULL
);

-- Резервуары: каждая запись - версия резервуара, текущая имеет tank_time_end IS NULL
CREATE TABLE pd_tanks_list (
  id_shop             integer NOT NULL REFERENCES sd_ident (id) ON UPDATE CASCADE,
  id                  integer NOT NULL,
  id_products         integer NOT NULL REFERENCES pd_products (id),
  pasp_vol            numeric(10, 3) NOT NULL,
  deadv               numeric(10, 3) NOT NULL,
  deadl               numeric(10, 3) NOT NULL,
  maxv                numeric(10, 3) NOT NULL,
  maxl                numeric(10, 3) NOT NULL,
  zond_nm             numeric(10, 3) NOT NULL,
  num_serial          text NOT NULL,
  pipeline_vol        numeric(10, 3) NOT NULL,
  pipeline_diameter   numeric(10, 3) NOT NULL,
  pipeline_length     numeric(10, 3) NOT NULL,
  pipeline_vol_in_one numeric(10, 3) NOT NULL,
  pipeline_vol_total  numeric(10, 3) NOT NULL,
  tank_time_beg       timestamp NOT NULL DEFAULT now(),
  tank_time_end       timestamp
);
CREATE UNIQUE INDEX pd_tanks_list_current ON pd_tanks_list (id_shop, id) WHERE tank_time_end IS NULL;

-- Склады, их рабочие места и группы товароведов
CREATE TABLE gd_instore (
  id      integer NOT NULL,
  id_shop integer NOT NULL REFERENCES sd_ident (id) ON UPDATE CASCADE,
  title   text NOT NULL,
  showing boolean NOT NULL DEFAULT true,
  PRIMARY KEY (id_shop, id)
);

-- Рабочие места и группы следуют за номером склада и удаляются вместе с ним
CREATE TABLE gd_instore_desk (
  id_instore integer NOT NULL,
  id_desk    integer NOT NULL,
  id_shop    integer NOT NULL DEFAULT sf_get_cur_id_shop(),
  PRIMARY KEY (id_shop, id_instore, id_desk),
  FOREIGN KEY (id_shop, id_instore) REFERENCES gd_instore (id_shop, id) ON UPDATE CASCADE ON DELETE CASCADE
);

CREATE TABLE gd_instore_group (
  id_group_user integer NOT NULL REFERENCES sd_group_user (id) ON DELETE CASCADE,
  id_instore    integer NOT NULL,
  id_shop       integer NOT NULL DEFAULT sf_get_cur_id_shop(),
  PRIMARY KEY (id_group_user, id_instore, id_shop),
  FOREIGN KEY (id_shop, id_instore) REFERENCES gd_instore (id_shop, id) ON UPDATE CASCADE ON DELETE CASCADE
);
