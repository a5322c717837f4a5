/*
 * Tests the settings tab and the log-type tab against a fresh schema extended with one settings
 * group, three typed settings and two log types. The settings tests check the rows and per-row
 * editors, the group filter with its confirmation, saving and resetting, a save whose row was
 * removed, and the refusal when setting 129 is set; the last test ticks and saves log types. Every
 * test opens the main window as user 1 and disposes all windows afterwards.
 */
package com.selbetor.AdminShop.panel;

import static com.selbetor.AdminShop.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selbetor.AdminShop.frmMain;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigLogTest {
	frmMain main;

	@BeforeEach
	void open() throws Exception {
		freshSchema();
		// The type strings drive the editors: i:1;5 gives the choices 1 to 5, m: lists its choices
		// after the colon, t: is free text; row 129 comes from the loaded schema and is edited as
		// a Boolean.
		sql("INSERT INTO sd_local_conf_type_group VALUES (2, 'Касса');"
				+ "INSERT INTO sd_local_conf_type VALUES (200, 'Число чеков', 'i:1;5', '2', 2, 'От одного до пяти', 0),"
				+ " (201, 'Цвет', 'm:красный;зелёный;синий', '1', 2, 'Цвет экрана', 0), (202, 'Заголовок', 't:', 'abc', 1, 'Текст', 0);"
				+ "INSERT INTO sd_local_log_type VALUES (1, 0, 'Вход', false), (1, 1, 'Выход', true);");
		main = openMain(1);
	}

	@AfterEach
	void close() { closeAll(); }

	static List<String> column(JTable t, int col) {
		List<String> out = new ArrayList<>();
		for (List<String> row : table(t)) out.add(row.get(col));
		return out;
	}

	static List<Object> items(JTable t, int row) {
		return on(() -> {
			// Each row has its own editor, so the choices are read from the combo box inside the
			// value column's editor of that row.
			JComboBox<?> c = (JComboBox<?>) ((DefaultCellEditor) t.getCellEditor(row, 3)).getComponent();
			List<Object> out = new ArrayList<>();
			for (int i = 0; i < c.getItemCount(); i++) out.add(c.getItemAt(i));
			return out;
		});
	}

	@Test
	void settingsAreListedEditedAndSaved() throws Exception {
		pConfig cfg = tab(main, pConfig.name);
		JTable t = on(() -> find(cfg, JTable.class, x -> true));
		assertEquals(List.of("129", "200", "201", "202"), column(t, 0));
		assertEquals(List.of("false", "2", "зелёный", "abc"), column(t, 3));
		assertEquals(List.of("1", "2", "3", "4", "5"), items(t, 1));
		assertEquals(List.of("красный", "зелёный", "синий"), items(t, 2));
		assertEquals(Boolean.class, on(() -> t.getCellEditor(0, 3).getCellEditorValue().getClass()));

		select(t, 2);
		assertEquals("Цвет экрана", text(on(() -> find(cfg, JTextArea.class, x -> true))));

		run(() -> { t.setValueAt(true, 0, 3); t.setValueAt("4", 1, 3); t.setValueAt("синий", 2, 3); t.setValueAt("xyz", 3, 3); });
		click(cfg, "Применить");
		assertEquals("Данные сохранены.", ok());
		settle();
		// The stored values show how each type is saved: the Boolean true as 1, the i: value as
		// the number, the m: choice синий as its index 2, and text as typed.
		assertEquals(List.of("1|4|2|xyz"), rows("SELECT sf_get_one_local_conf(129), sf_get_one_local_conf(200), sf_get_one_local_conf(201), sf_get_one_local_conf(202)"));
		assertEquals(List.of("129|1", "200|4", "201|2", "202|xyz"), rows("SELECT * FROM sv_conf_local WHERE local_value IS NOT NULL ORDER BY 1"));
		assertEquals(List.of("true", "4", "синий", "xyz"), column(t, 3));

		// Reset after an unsaved edit reloads from the database, so the row falls back to the
		// saved синий.
		run(() -> t.setValueAt("красный", 2, 3));
		click(cfg, "Сбросить");
		settle();
		assertEquals("синий", column(t, 3).get(2));
	}

	@Test
	void groupComboFiltersAndAsksBeforeDroppingEdits() throws Exception {
		pConfig cfg = tab(main, pConfig.name);
		JTable t = on(() -> find(cfg, JTable.class, x -> true));
		JComboBox<?> group = on(() -> find(cfg, JComboBox.class, x -> true));
		run(() -> group.setSelectedItem("Касса"));
		assertEquals(List.of("200", "201"), column(t, 0));

		run(() -> t.setValueAt("5", 0, 3));
		// The change is queued because it opens a modal confirmation; answering No keeps Касса and
		// the unsaved 5, while Yes below drops the edit and reloads all rows.
		later(() -> group.setSelectedItem("Все"));
		assertEquals("Вы уверены, что хотите сменить тип без сохранения?", answer(JOptionPane.NO_OPTION));
		settle();
		assertEquals("Касса", on(group::getSelectedItem));
		assertEquals(List.of("5", "зелёный"), column(t, 3));

		later(() -> group.setSelectedItem("Все"));
		answer(JOptionPane.YES_OPTION);
		settle();
		assertEquals(List.of("false", "2", "зелёный", "abc"), column(t, 3));
	}

	@Test
	void applyWithoutLocalStationSavesAndReloads() throws Exception {
		pConfig cfg = tab(main, pConfig.name);
		JTable t = on(() -> find(cfg, JTable.class, x -> true));
		JComboBox<?> group = on(() -> find(cfg, JComboBox.class, x -> true));
		// Every sd_ident row is marked deleted, and Apply must still save and the group switch
		// still load.
		sql("UPDATE sd_ident SET deleted = true");
		run(() -> t.setValueAt("xyz", 3, 3));
		click(cfg, "Применить");
		assertEquals("Данные сохранены.", ok());
		settle();
		later(() -> group.setSelectedItem("Касса"));
		settle();
		assertEquals(List.of("200", "201"), column(t, 0));
		assertEquals(List.of("xyz"), rows("SELECT sf_get_one_local_conf(202)"));
	}

	@Test
	void failedSaveShowsNoSuccess() throws Exception {
		pConfig cfg = tab(main, pConfig.name);
		JTable t = on(() -> find(cfg, JTable.class, x -> true));
		// The row is deleted after the table loaded, so its save fails; settle would time out if a
		// dialog stayed open, and the reload drops row 202.
		sql("DELETE FROM sd_local_conf_type WHERE id = 202");
		run(() -> t.setValueAt("xyz", 3, 3));
		click(cfg, "Применить");
		settle();
		assertEquals(List.of("129", "200", "201"), column(t, 0));
	}

	@Test
	void flag129RefusesApply() throws Exception {
		// The window is reopened so the tab starts after setting 129 is set to 1.
		closeAll();
		sql("SELECT sf_do_local_conf_change(129, '1')");
		pConfig cfg = tab(openMain(1), pConfig.name);
		JTable t = on(() -> find(cfg, JTable.class, x -> true));
		run(() -> t.setValueAt("xyz", 3, 3));
		click(cfg, "Применить");
		assertEquals("Установлен запрет на редактирование данного спраовчника из МСМ.", ok());
		settle();
		assertEquals(List.of("abc"), rows("SELECT sf_get_one_local_conf(202)"));
	}

	@Test
	void logTypesAreTickedAndSaved() throws Exception {
		pLog lg = tab(main, pLog.name);
		JTable t = on(() -> find(lg, JTable.class, x -> true));
		// The last two columns both start as the stored value; only column 3 is edited.
		assertEquals(List.of(List.of("1", "0", "Вход", "false", "false"), List.of("1", "1", "Выход", "true", "true")), table(t));

		run(() -> t.setValueAt(true, 0, 3));
		click(lg, "Сбросить");
		settle();
		assertEquals("false", column(t, 3).get(0));

		run(() -> { t.setValueAt(true, 0, 3); t.setValueAt(false, 1, 3); });
		click(lg, "Применить");
		assertEquals("Данные успешно сохранены.", ok());
		settle();
		// PostgreSQL booleans read back through getString as t and f.
		assertEquals(List.of("1|0|t", "1|1|f"), rows("SELECT log_type, log_subtype, value FROM sd_local_log_type ORDER BY 1, 2"));
	}
}
