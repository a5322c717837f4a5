/*
 * Drives the station-card panel of the main window end to end against a freshly built schema. Each
 * test opens the window as user 1, fills the card dialog by field label and checks both the
 * message shown and the rows stored. At the start the table holds one station, id 1. The tests
 * cover create, edit, soft delete and restore; the validation and duplicate-id refusals on one
 * dialog; and configuration flag 129 blocking edits.
 */
package com.selbetor.AdminShop.panel;

import static com.selbetor.AdminShop.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShopTest {
	/**
	 * Both fields are set again before every test; the flag test reassigns them after reopening
	 * the window.
	 */
	pShop shop;
	JTable table;

	@BeforeEach
	void open() throws Exception {
		freshSchema();
		shop = tab(openMain(1), pShop.name);
		// The station table is the first JTable found in the panel.
		table = on(() -> find(shop, JTable.class, t -> true));
	}

	@AfterEach
	void close() { closeAll(); }

	/**
	 * Fills every text field of the card dialog; codes holds the five station codes joined by "-",
	 * in the order of the labels below.
	 */
	static void card(Container f, String id, String name, String codes, String report, String inn, String address, String bank) {
		type(f, "Уникальный идентификатор АЗС", id);
		type(f, "Наименование АЗС", name);
		// "10-20-30-40-50" splits into five codes. "-1-1-1-2" leaves the owner code empty and
		// "1-1--1-2" the third code. An empty last code cannot be written this way: split drops
		// trailing empty strings, so n would have four elements and n[4] would be out of range.
		String[] n = codes.split("-");
		String[] labels = {"Код компания-собственник", "Код управляющей компании", "Код эксплуатирующая организация(филиал)", "Код владельца АЗС", "Код АЗС"};
		for (int i = 0; i < 5; i++) type(f, labels[i], n[i]);
		type(f, "Номер АЗС для отчетов", report);
		type(f, "ИНН/КПП для отчетов", inn);
		type(f, "Адрес юридический для отчетов", address);
		type(f, "Банковские реквизиты для отчетов", bank);
	}

	@Test
	void createEditDeleteAndRestore() throws Exception {
		assertEquals(List.of(List.of("1", "1", "АЗС 1", "Активный", "Локальный")), table(table));

		click(shop, "Создать");
		form(f -> {
			// The create dialog proposes the next free id, 2 here, since only station 1 exists.
			assertEquals("2", text(beside(f, "Уникальный идентификатор АЗС")));
			card(f, "2", "АЗС Северная", "10-20-30-40-50", "7", "7701/01", "Москва", "Банк");
			choose(f, "Тип магазина", 2);
			choose(f, "Уровень", 3);
		}, JOptionPane.OK_OPTION);
		assertEquals("Карточка успешно создана.", ok());
		settle();
		// The stored card lists every typed field in order, with the five codes as separate
		// columns.
		assertEquals(List.of("2|АЗС Северная|10|20|30|40|50|7|7701/01|Москва|Банк|f|2|4"), rows("SELECT * FROM sf_get_ident_info(2)"));

		// The new station is row 1, below station 1.
		select(table, 1);
		// The detail text joins name, codes, report number, INN/KPP, address and bank with
		// newlines.
		assertEquals("АЗС Северная\n10-20-30-40-50\n7\n7701/01\nМосква\nБанк", text(on(() -> find(shop, JTextArea.class, t -> true))));
		click(shop, "Изменить");
		form(f -> {
			assertEquals("АЗС Северная", text(beside(f, "Наименование АЗС")));
			// The edit dialog reopens with the level chosen at creation, index 3.
			assertEquals(3, on(((JComboBox<?>) beside(f, "Уровень"))::getSelectedIndex));
			// The id is editable, so the card moves from 2 to 5.
			type(f, "Уникальный идентификатор АЗС", "5");
			type(f, "Наименование АЗС", "АЗС Южная");
		}, JOptionPane.OK_OPTION);
		assertEquals("Карточка успешно изменена.", ok());
		settle();
		assertEquals(List.of("5", "7", "АЗС Южная", "Активный", "Подчиненный"), table(table).get(1));

		select(table, 1);
		click(shop, "Удалить");
		answer(JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно удалена.", ok());
		settle();
		// Deletion is soft: the row stays in the table with the status Удаленный, and restore sets
		// it back to Активный.
		assertEquals("Удаленный", table(table).get(1).get(3));
		select(table, 1);
		click(shop, "Восстановить");
		answer(JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно восстановлена.", ok());
		settle();
		assertEquals("Активный", table(table).get(1).get(3));
	}

	@Test
	void missingFieldKeepsTheDialogAndTakenIdShowsTheDatabaseMessage() throws Exception {
		click(shop, "Создать");
		// Owner code empty: the refusal comes first, and the next form call finds the same dialog
		// with the name still filled in.
		form(f -> card(f, "1", "АЗС 2", "-1-1-1-2", "2", "", "", ""), JOptionPane.OK_OPTION);
		assertEquals("Не введен номер компании.", ok());
		form(f -> {
			assertEquals("АЗС 2", text(beside(f, "Наименование АЗС")));
			card(f, "1", "АЗС 2", "1-1--1-2", "2", "", "", "");
		}, JOptionPane.OK_OPTION);
		assertEquals("Не введен номер эксплуатирующей организации.", ok());
		// Filling only the missing code lets the card reach the database, which refuses id 1 as
		// already taken.
		form(f -> type(f, "Код эксплуатирующая организация(филиал)", "1"), JOptionPane.OK_OPTION);
		assertEquals("Магазин с идентификатором 1 уже существует.", ok());
		// Changing just the id to the free value 2 lets the create succeed.
		form(f -> type(f, "Уникальный идентификатор АЗС", "2"), JOptionPane.OK_OPTION);
		assertEquals("Карточка успешно создана.", ok());
		settle();

		select(table, 1);
		click(shop, "Изменить");
		form(f -> type(f, "Код компания-собственник", ""), JOptionPane.OK_OPTION);
		assertEquals("Не введен номер компании.", ok());
		form(f -> card(f, "2", "АЗС 2", "1-1--1-2", "2", "", "", ""), JOptionPane.OK_OPTION);
		assertEquals("Не введен номер эксплуатирующей организации.", ok());
		form(f -> card(f, "1", "АЗС 2", "1-1-1-1-2", "2", "", "", ""), JOptionPane.OK_OPTION);
		assertEquals("Магазин с идентификатором 1 уже существует.", ok());
		// After the third refused edit the test answers NO. The query below proves that none of
		// the refused edits changed either stored station.
		answer(JOptionPane.NO_OPTION);
		settle();
		assertEquals(List.of("1|АЗС 1", "2|АЗС 2"), rows("SELECT id, title FROM sd_ident ORDER BY id"));
	}

	@Test
	void flag129RefusesEveryChange() throws Exception {
		// The flag must be stored before the window opens, so the window is closed and opened
		// again.
		closeAll();
		sql("SELECT sf_do_local_conf_change(129, '1')");
		shop = tab(openMain(1), pShop.name);
		table = on(() -> find(shop, JTable.class, t -> true));
		select(table, 0);
		// Create, edit and delete each show the same refusal.
		for (String button : List.of("Создать", "Изменить", "Удалить")) {
			click(shop, button);
			assertEquals("Установлен запрет на редактирование данного спраовчника из МСМ.", ok());
		}
		settle();
		// Station 1 is unchanged and still not deleted.
		assertEquals(List.of("1|АЗС 1|f"), rows("SELECT id, title, deleted FROM sd_ident"));
	}
}
