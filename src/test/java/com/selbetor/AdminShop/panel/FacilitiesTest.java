/*
 * Tests the cash register, workplace, tank and warehouse tabs by filling their create and edit
 * forms through the Gui helpers and checking both the tables and the database rows. The fixture
 * adds a second station with one register of its own, two products and a merchandiser group, then
 * opens the main window as user 1. Messages after each form are read with ok(); after a
 * duplicate-key message the tests answer one further pane with No.
 */
package com.selbetor.AdminShop.panel;

import static com.selbetor.AdminShop.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selbetor.AdminShop.frmMain;

import java.awt.Container;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FacilitiesTest {
	frmMain main;

	@BeforeEach
	void open() throws Exception {
		freshSchema();
		// The register of station 2 gives the table a row that is not local, whose editing must be
		// refused.
		sql("SELECT sf_do_ident_add(2, 'АЗС 2', 1, 1, 1, 1, 2, 2, '', '', '', 1, 5);"
				+ "INSERT INTO sd_kassalist (id_shop, place, num, model, maker_num, reg_num) VALUES (2, 9, 9, 'Чужая', 1, 1);"
				+ "INSERT INTO pd_products VALUES (92, 'АИ-92'), (95, 'АИ-95'); SELECT sf_do_group_user_add('Товароведы');");
		main = openMain(1);
	}

	@AfterEach
	void close() { closeAll(); }

	static JTable tableOf(Container p) { return on(() -> find(p, JTable.class, x -> true)); }

	/**
	 * Fills every field of the register form by label; empty strings exercise the required-field
	 * check and an empty registration date.
	 */
	static void register(Container f, String place, String num, String date) {
		type(f, "Номер рабочего места", place);
		type(f, "Номер кассы", num);
		type(f, "Модель", "Штрих");
		type(f, "Номер производителя", "1234567890123456");
		type(f, "Регистрационный номер", "6543210987654321");
		type(f, "Дата регистрации (ДД/ММ/ГГГГ)", date);
	}

	@Test
	void cashRegistersAreVersionedAndOnlyLocalOnesChange() throws Exception {
		pKassa k = tab(main, pKassa.name);
		JTable t = tableOf(k);
		click(k, "Создать");
		// A missing register number is refused and the form comes back, so the next call fills it
		// again with a full set.
		form(f -> register(f, "1", "", ""), JOptionPane.YES_OPTION);
		assertEquals("Не введен номер кассы.", ok());
		form(f -> register(f, "1", "1", "01/02/2026"), JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно создана.", ok());
		settle();
		// The local register ends in true, the one of station 2 ends in false with an empty date.
		assertEquals(List.of(List.of("1", "1", "1", "Штрих", "1234567890123456", "6543210987654321", "01/02/2026", "true"),
				List.of("2", "9", "9", "Чужая", "1", "1", "", "false")), table(t));

		click(k, "Создать");
		form(f -> register(f, "1", "1", ""), JOptionPane.YES_OPTION);
		assertEquals("Данная касса уже существует", ok());
		answer(JOptionPane.NO_OPTION);
		settle();

		select(t, 0);
		click(k, "Изменить");
		form(f -> { type(f, "Модель", "Меркурий"); type(f, "Дата регистрации (ДД/ММ/ГГГГ)", ""); }, JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно изменена.", ok());
		settle();
		assertEquals(List.of("1", "1", "1", "Меркурий", "1234567890123456", "6543210987654321", "", "true"), table(t).get(0));
		// The edit keeps the old card: shop 1 now has two rows, newest by timebeg first.
		assertEquals(List.of("Меркурий", "Штрих"), rows("SELECT model FROM sd_kassalist WHERE id_shop = 1 ORDER BY timebeg DESC"));

		select(t, 0);
		click(k, "Удалить");
		answer(JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно удалена.", ok());
		settle();
		// After the delete only the register of station 2 is left.
		assertEquals(1, table(t).size());

		select(t, 0);
		// Both buttons on that row are refused with the same message, and its database row stays.
		for (String b : List.of("Изменить", "Удалить")) {
			click(k, b);
			assertEquals("Разрешено редактировать только локальные кассы. Измените справочник на АЗС.", ok());
		}
		settle();
		assertEquals(List.of("1"), rows("SELECT count(*) FROM sd_kassalist WHERE id_shop = 2"));
	}

	static void place(Container f, String num, String title, int type) {
		type(f, "Номер рабочего места", num);
		type(f, "Наименование", title);
		type(f, "Окно выдачи", "Окно " + num);
		type(f, "ip", "127.0.0.1");
		choose(f, "Тип", type);
	}

	@Test
	void workplacesAreCreatedRenumberedAndDeleted() throws Exception {
		pPlace p = tab(main, pPlace.name);
		JTable t = tableOf(p);
		click(p, "Создать");
		form(f -> place(f, "", "Касса", 1), JOptionPane.YES_OPTION);
		assertEquals("Не введен номер рабочего места.", ok());
		form(f -> place(f, "1", "Касса", 1), JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно создана.", ok());
		settle();
		click(p, "Создать");
		form(f -> place(f, "2", "Кухня", 3), JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно создана.", ok());
		settle();
		// Type index 1 shows as Оператор with code 1 and index 3 as Кухня кафе with code 3.
		assertEquals(List.of(List.of("1", "1", "Касса", "Окно 1", "127.0.0.1", "Оператор", "1"),
				List.of("1", "2", "Кухня", "Окно 2", "127.0.0.1", "Кухня кафе", "3")), table(t));

		select(t, 0);
		click(p, "Изменить");
		// Renumbering to the existing 2 is refused; 5 is then accepted, leaving places 2 and 5.
		form(f -> type(f, "Номер рабочего места", "2"), JOptionPane.YES_OPTION);
		assertEquals("Данное рабочее место уже существует", ok());
		form(f -> type(f, "Номер рабочего места", "5"), JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно изменена.", ok());
		settle();
		assertEquals(List.of("2|Кухня", "5|Касса"), rows("SELECT place, title FROM sd_placelist ORDER BY place"));

		select(t, 0);
		click(p, "Удалить");
		answer(JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно удалена.", ok());
		settle();
		assertEquals(List.of("5|Касса"), rows("SELECT place, title FROM sd_placelist"));
	}

	static void tank(Container f, String id, String product, String volume) {
		String[] labels = {"Идентификатор резервуара", "Идентификатор продукта", "Объем резервуара", "Мертвый объем", "Мертвый уровень",
				"Максимальный объем", "Максимальный уровень", "Номер зонда", "Серийный номер", "Емкость трубопровода", "Диаметр трубопровода",
				"Длина трубопровода", "Объем в 1 п.м трубопровода", "Общий объем трубопровода"};
		// Every field is set to 1 first, then the id, product and volume are overwritten, so each
		// call leaves a complete form.
		for (String l : labels) type(f, l, "1");
		type(f, labels[0], id);
		type(f, labels[1], product);
		type(f, labels[2], volume);
	}

	@Test
	void tanksKeepTheirHistory() throws Exception {
		pTank p = tab(main, pTank.name);
		JTable t = tableOf(p);
		click(p, "Создать");
		// The checks are hit one by one: missing probe number, unknown product 99, an 11-digit
		// volume, then a valid form; 50000 shows as 50000.000.
		form(f -> { tank(f, "1", "92", "50000"); type(f, "Номер зонда", ""); }, JOptionPane.YES_OPTION);
		assertEquals("Не введен номер зонда.", ok());
		form(f -> { tank(f, "1", "99", "50000"); }, JOptionPane.YES_OPTION);
		assertEquals("Данный сорт топлива отсутствует", ok());
		form(f -> { tank(f, "1", "92", "12345678901"); }, JOptionPane.YES_OPTION);
		assertEquals("Указано слишком длинное значение", ok());
		form(f -> { tank(f, "1", "92", "50000"); }, JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно создана.", ok());
		settle();
		assertEquals(List.of("1", "92", "50000.000"), table(t).get(0).subList(0, 3));

		click(p, "Создать");
		form(f -> tank(f, "1", "95", "1"), JOptionPane.YES_OPTION);
		assertEquals("Данный резервуар уже существует в системе.", ok());
		answer(JOptionPane.NO_OPTION);
		settle();

		select(t, 0);
		click(p, "Изменить");
		form(f -> type(f, "Идентификатор продукта", "95"), JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно изменена.", ok());
		settle();
		select(t, 0);
		click(p, "Изменить");
		// Changing to the unknown product 99 fails and is cancelled, so the tank keeps 95; the
		// history holds the closed 92 row and the open 95 row.
		form(f -> type(f, "Идентификатор продукта", "99"), JOptionPane.YES_OPTION);
		ok();
		answer(JOptionPane.NO_OPTION);
		settle();
		assertEquals(List.of("1", "95"), table(t).get(0).subList(0, 2));
		assertEquals(List.of("92|f", "95|t"), rows("SELECT id_products, tank_time_end IS NULL FROM pd_tanks_list ORDER BY tank_time_beg"));

		select(t, 0);
		click(p, "Удалить");
		answer(JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно удалена.", ok());
		settle();
		assertEquals(0, table(t).size());
		// After the delete no tank row is left open.
		assertEquals(List.of("0"), rows("SELECT count(*) FROM pd_tanks_list WHERE tank_time_end IS NULL"));
	}

	@Test
	void warehousesGetWorkplacesAndMerchandiserGroups() throws Exception {
		pInStore s = tab(main, pInStore.name);
		JTable t = tableOf(s);
		JTextArea info = on(() -> find(s, JTextArea.class, x -> true));
		click(s, "Создать");
		form(f -> warehouse(f, "1", "Основной"), JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно создана.", ok());
		settle();
		click(s, "Создать");
		form(f -> warehouse(f, "1", "Второй"), JOptionPane.YES_OPTION);
		assertEquals("Данный склад уже существует", ok());
		answer(JOptionPane.NO_OPTION);
		settle();

		// Workplace 3 is set through the popup; setting it again is refused with a message.
		workplace(t, "Установить кассу");
		popup(t, 0, "Установить кассу");
		enter("3");
		assertEquals("Рабочее место уже установлено для данного склада.", ok());
		settle();
		merchandisers(t, "Установить группу товароведа");
		// The info area lists the workplaces after a colon and each merchandiser group on its own
		// indented line.
		String both = "Список допустимых касс: 3\nСписок допустимых групп товароведов:\n     Товароведы";
		assertEquals(both, text(info));

		select(t, 0);
		click(s, "Изменить");
		// Renumbering to 4 and choosing Активность index 0 shows Не активный, and the links stay
		// with the warehouse.
		form(f -> { warehouse(f, "4", "Главный"); choose(f, "Активность", 0); }, JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно изменена.", ok());
		settle();
		assertEquals(List.of(List.of("4", "Главный", "Не активный")), table(t));
		select(t, 0);
		assertEquals(both, text(info));

		workplace(t, "Удалить кассу");
		merchandisers(t, "Удалить группу товароведа");
		// With both links removed the lists are empty but their headings remain.
		String none = "Список допустимых касс: \nСписок допустимых групп товароведов:";
		assertEquals(none, text(info));

		// Links are added again before the delete, and a new warehouse with the same id 4 must
		// start with none.
		workplace(t, "Установить кассу");
		merchandisers(t, "Установить группу товароведа");
		click(s, "Удалить");
		answer(JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно удалена.", ok());
		settle();
		assertEquals(0, table(t).size());
		click(s, "Создать");
		form(f -> warehouse(f, "4", "Новый"), JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно создана.", ok());
		settle();
		select(t, 0);
		assertEquals(none, text(info));
	}

	static void warehouse(Container f, String id, String title) {
		type(f, "Уникальный идентификатор склада", id);
		type(f, "Наименование", title);
	}

	/**
	 * Opens the popup item on the first row, answers its one-line prompt with 3 and waits for all
	 * dialogs to close.
	 */
	static void workplace(JTable t, String item) {
		popup(t, 0, item);
		enter("3");
		settle();
	}

	static void merchandisers(JTable t, String item) {
		popup(t, 0, item);
		// The group is picked by name in the dialog's combo box before answering Yes.
		form(f -> run(() -> find(f, JComboBox.class, x -> true).setSelectedItem("Товароведы")), JOptionPane.YES_OPTION);
		settle();
	}
}
