-- The shipped dictionary: build/aapt.sh runs `sqlite3 target/assets/database.db < src/main/db/database.sql`
-- and the app copies the asset database.db to its database dictionary66 (helper/DictionaryDbHelper).
-- A small English (ii_lang 0) / Spanish (ii_lang 1) sample: 40 words in 4 categories, HTML bodies.
-- Search titles (ii_col_text_1, search_items.i_title, c_s_title, items_from_user.iu_s_title) are
-- ' ' || the title in lower case without accents, so that LIKE '% word%' finds a word start.
-- user_version stays 0: the first open runs onCreate (DatabaseImporter) and sets R.integer.databaseVersion.
PRAGMA page_size = 4096;
PRAGMA user_version = 0;
BEGIN;

-- dictionary tables
CREATE TABLE items (i_id INTEGER PRIMARY KEY, i_body BLOB);
CREATE TABLE items_info (ii_i_id INTEGER PRIMARY KEY, ii_i_title TEXT, ii_lang INTEGER DEFAULT 0,
  ii_col_int_2 INTEGER, ii_col_text_1 TEXT, ii_fav INTEGER DEFAULT 0, ii_bm INTEGER DEFAULT 0,
  ii_bm_color INTEGER, ii_note INTEGER DEFAULT 0, ii_edited INTEGER DEFAULT 0, ii_added INTEGER DEFAULT 0);
CREATE VIRTUAL TABLE search_items USING fts4(search_i_id, i_title);
CREATE TABLE category (c_id INTEGER PRIMARY KEY, c_p_id INTEGER DEFAULT 0, c_title TEXT, c_s_title TEXT,
  c_icon INTEGER DEFAULT 0, c_i_count INTEGER DEFAULT 0, c_f_count INTEGER DEFAULT 0, c_index_1 INTEGER,
  c_index_2 INTEGER, c_is_new INTEGER DEFAULT 0, c_is_updated INTEGER DEFAULT 0, c_col_3 TEXT);

-- user tables: empty here; an upgrade copies them with INSERT ... SELECT *, so the column order stays as it is
CREATE TABLE items_from_user (iu_i_id INTEGER PRIMARY KEY, iu_lang INTEGER, iu_title TEXT, iu_s_title TEXT, iu_body BLOB);
CREATE TABLE favorite (f_id INTEGER PRIMARY KEY, f_i_id INTEGER,
  f_created_date INTEGER DEFAULT (CAST(strftime('%s','now') AS INTEGER)));
CREATE TABLE history (hi_id INTEGER PRIMARY KEY, hi_i_id INTEGER,
  hi_created_date INTEGER DEFAULT (CAST(strftime('%s','now') AS INTEGER)),
  hi_updated_date INTEGER DEFAULT (CAST(strftime('%s','now') AS INTEGER)));
CREATE TABLE bookmarks (b_id INTEGER PRIMARY KEY, b_title TEXT, b_color INTEGER,
  b_created_date INTEGER DEFAULT (CAST(strftime('%s','now') AS INTEGER)),
  b_updated_date INTEGER DEFAULT (CAST(strftime('%s','now') AS INTEGER)));
CREATE TABLE bookmark_items (bi_id INTEGER PRIMARY KEY, bi_b_id INTEGER, bi_i_id INTEGER,
  bi_created_date INTEGER DEFAULT (CAST(strftime('%s','now') AS INTEGER)));
CREATE TABLE note (n_id INTEGER PRIMARY KEY, n_i_id INTEGER, n_note TEXT, n_position INTEGER DEFAULT 0,
  n_created_date INTEGER DEFAULT (CAST(strftime('%s','now') AS INTEGER)),
  n_updated_date INTEGER DEFAULT (CAST(strftime('%s','now') AS INTEGER)));
CREATE TABLE edit (e_i_id INTEGER PRIMARY KEY, e_desc BLOB,
  e_updated_date INTEGER DEFAULT (CAST(strftime('%s','now') AS INTEGER)));

-- the items_info flags follow the user tables (the code never writes them)
CREATE TRIGGER favorite_ai AFTER INSERT ON favorite BEGIN
  UPDATE items_info SET ii_fav = 1 WHERE ii_i_id = new.f_i_id; END;
CREATE TRIGGER favorite_ad AFTER DELETE ON favorite BEGIN
  UPDATE items_info SET ii_fav = EXISTS (SELECT 1 FROM favorite WHERE f_i_id = old.f_i_id) WHERE ii_i_id = old.f_i_id; END;
CREATE TRIGGER note_ai AFTER INSERT ON note BEGIN
  UPDATE items_info SET ii_note = 1 WHERE ii_i_id = new.n_i_id; END;
CREATE TRIGGER note_ad AFTER DELETE ON note BEGIN
  UPDATE items_info SET ii_note = EXISTS (SELECT 1 FROM note WHERE n_i_id = old.n_i_id) WHERE ii_i_id = old.n_i_id; END;
CREATE TRIGGER edit_ai AFTER INSERT ON edit BEGIN
  UPDATE items_info SET ii_edited = 1 WHERE ii_i_id = new.e_i_id; END;
CREATE TRIGGER edit_ad AFTER DELETE ON edit BEGIN
  UPDATE items_info SET ii_edited = 0 WHERE ii_i_id = old.e_i_id; END;
-- ii_bm: how many bookmarks hold the item; ii_bm_color: colour of the last one it was added to
CREATE TRIGGER bookmark_items_ai AFTER INSERT ON bookmark_items BEGIN
  UPDATE items_info SET ii_bm = (SELECT count(*) FROM bookmark_items WHERE bi_i_id = new.bi_i_id),
    ii_bm_color = (SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id WHERE bi_i_id = new.bi_i_id ORDER BY bi_id DESC LIMIT 1)
  WHERE ii_i_id = new.bi_i_id; END;
CREATE TRIGGER bookmark_items_ad AFTER DELETE ON bookmark_items BEGIN
  UPDATE items_info SET ii_bm = (SELECT count(*) FROM bookmark_items WHERE bi_i_id = old.bi_i_id),
    ii_bm_color = (SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id WHERE bi_i_id = old.bi_i_id ORDER BY bi_id DESC LIMIT 1)
  WHERE ii_i_id = old.bi_i_id; END;
-- (an upgrade copies bookmark_items before bookmarks)
CREATE TRIGGER bookmarks_ai AFTER INSERT ON bookmarks BEGIN
  UPDATE items_info SET ii_bm_color = (SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id WHERE bi_i_id = ii_i_id ORDER BY bi_id DESC LIMIT 1)
  WHERE ii_i_id IN (SELECT bi_i_id FROM bookmark_items WHERE bi_b_id = new.b_id); END;
CREATE TRIGGER bookmarks_au AFTER UPDATE OF b_color ON bookmarks BEGIN
  UPDATE items_info SET ii_bm_color = (SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id WHERE bi_i_id = ii_i_id ORDER BY bi_id DESC LIMIT 1)
  WHERE ii_i_id IN (SELECT bi_i_id FROM bookmark_items WHERE bi_b_id = new.b_id); END;
-- a word the user adds (items_from_user) becomes an item like the others
CREATE TRIGGER items_from_user_ai AFTER INSERT ON items_from_user BEGIN
  INSERT INTO items (i_id, i_body) VALUES (new.iu_i_id, new.iu_body);
  INSERT INTO items_info (ii_i_id, ii_i_title, ii_lang, ii_col_text_1, ii_added) VALUES (new.iu_i_id, new.iu_title, new.iu_lang, new.iu_s_title, 1);
  INSERT INTO search_items (docid, search_i_id, i_title) VALUES (new.iu_i_id, new.iu_i_id, new.iu_s_title); END;
-- deleting an item (DictionaryDbHelper.deleteItem) removes it everywhere
CREATE TRIGGER items_info_ad AFTER DELETE ON items_info BEGIN
  DELETE FROM items WHERE i_id = old.ii_i_id;
  DELETE FROM search_items WHERE docid = old.ii_i_id;
  DELETE FROM items_from_user WHERE iu_i_id = old.ii_i_id;
  DELETE FROM favorite WHERE f_i_id = old.ii_i_id;
  DELETE FROM history WHERE hi_i_id = old.ii_i_id;
  DELETE FROM bookmark_items WHERE bi_i_id = old.ii_i_id;
  DELETE FROM note WHERE n_i_id = old.ii_i_id;
  DELETE FROM edit WHERE e_i_id = old.ii_i_id; END;

-- content
CREATE TEMP TABLE w (id INTEGER, lang INTEGER, cat INTEGER, title TEXT, pos TEXT, tr TEXT, ex TEXT);
INSERT INTO w VALUES
(1,0,3,'airport','noun','el aeropuerto','We arrived at the airport early.'),
(2,0,2,'apple','noun','la manzana','She eats an apple every day.'),
(3,0,1,'bird','noun','el pájaro','A bird is singing in the tree.'),
(4,0,2,'bread','noun','el pan','The bread is still warm.'),
(5,0,1,'cat','noun','el gato','The cat sleeps on the sofa.'),
(6,0,2,'cheese','noun','el queso','This cheese comes from Spain.'),
(7,0,1,'dog','noun','el perro','The dog barks at night.'),
(8,0,1,'fish','noun','el pez (animal), el pescado (food)','A red fish swims in the pond.'),
(9,0,4,'good morning','phrase','buenos días','Good morning, how are you?'),
(10,0,4,'goodbye','interjection','adiós','She said goodbye and left.'),
(11,0,4,'hello','interjection','hola','Say hello to your sister.'),
(12,0,1,'horse','noun','el caballo','The horse runs across the field.'),
(13,0,2,'ice cream','noun','el helado','Children love ice cream in summer.'),
(14,0,4,'please','adverb','por favor','Two coffees, please.'),
(15,0,3,'station','noun','la estación','The station is near the hotel.'),
(16,0,3,'suitcase','noun','la maleta','My suitcase is too heavy.'),
(17,0,4,'thank you','phrase','gracias','Thank you for your help.'),
(18,0,3,'ticket','noun','el billete','I bought a ticket to Madrid.'),
(19,0,3,'train','noun','el tren','The train leaves at nine.'),
(20,0,2,'water','noun','el agua (f.)','Can I have a glass of water?'),
(21,1,4,'adiós','interjection','goodbye','Adiós, hasta mañana.'),
(22,1,3,'aeropuerto','noun (m.)','airport','El aeropuerto está lejos de la ciudad.'),
(23,1,2,'agua','noun (f.)','water','Quiero un vaso de agua.'),
(24,1,3,'billete','noun (m.)','ticket','¿Dónde compro el billete?'),
(25,1,4,'buenos días','phrase','good morning','Buenos días, señora.'),
(26,1,1,'caballo','noun (m.)','horse','El caballo come hierba.'),
(27,1,3,'estación','noun (f.)','station','La estación de tren es grande.'),
(28,1,1,'gato','noun (m.)','cat','El gato bebe leche.'),
(29,1,4,'gracias','interjection','thank you','Muchas gracias por todo.'),
(30,1,2,'helado','noun (m.)','ice cream','El helado de fresa es mi favorito.'),
(31,1,4,'hola','interjection','hello','Hola, ¿qué tal?'),
(32,1,3,'maleta','noun (f.)','suitcase','La maleta es azul.'),
(33,1,2,'manzana','noun (f.)','apple','La manzana es roja.'),
(34,1,1,'pájaro','noun (m.)','bird','El pájaro vuela alto.'),
(35,1,2,'pan','noun (m.)','bread','Compramos pan cada mañana.'),
(36,1,1,'perro','noun (m.)','dog','El perro juega en el parque.'),
(37,1,1,'pez','noun (m.)','fish','El pez nada en el agua.'),
(38,1,4,'por favor','phrase','please','Un café, por favor.'),
(39,1,2,'queso','noun (m.)','cheese','Me gusta el queso manchego.'),
(40,1,3,'tren','noun (m.)','train','El tren llega a las diez.');
CREATE TEMP VIEW v AS SELECT *, ' ' || replace(replace(replace(replace(replace(replace(replace(lower(title),
  'á','a'),'é','e'),'í','i'),'ó','o'),'ú','u'),'ü','u'),'ñ','n') AS s FROM w;

INSERT INTO items SELECT id, CAST('<b>' || title || '</b> <i>' || pos || '</i><br>' || tr || '<ul><li>' || ex || '</li></ul>' AS BLOB) FROM v;
INSERT INTO items_info (ii_i_id, ii_i_title, ii_lang, ii_col_int_2, ii_col_text_1) SELECT id, title, lang, cat, s FROM v;
INSERT INTO search_items (docid, search_i_id, i_title) SELECT id, id, s FROM v;
INSERT INTO category (c_id, c_p_id, c_title, c_s_title, c_index_1, c_index_2) VALUES
(1,0,'Animals',' animals',1,2), (2,0,'Food and drink',' food and drink',3,4), (3,0,'Travel',' travel',5,6), (4,0,'Greetings',' greetings',7,8);
UPDATE category SET c_i_count = (SELECT count(*) FROM items_info WHERE ii_col_int_2 = c_id);
DROP VIEW v;
DROP TABLE w;
COMMIT;
