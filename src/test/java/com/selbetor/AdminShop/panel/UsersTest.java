/*
 * Tests the user-group, user and operator panels against a fresh schema. Setup adds the groups
 * Операторы АЗС and Кассиры and three users, soft-deletes Оператор 2, and adds message types 100
 * and 101. The group test creates, renames, grants rights and deletes a group, and checks the
 * rights by opening the main window as a member. The user test runs the full card life cycle plus
 * password change and message subscriptions. The operators tab shows only the operator group and
 * the users not deleted.
 */
package com.selbetor.AdminShop.panel;

import static com.selbetor.AdminShop.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selbetor.AdminShop.frmMain;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UsersTest {
	frmMain main;

	@BeforeEach
	void open() throws Exception {
		freshSchema();
		// The schema already holds Администраторы with Администратор, so the groups get ids 2 and
		// 3 and the next new group gets 4.
		sql("SELECT sf_do_group_user_add('Операторы АЗС'); SELECT sf_do_group_user_add('Кассиры');"
				+ "SELECT sf_do_user_list_add('Оператор 1', 'Операторы АЗС', 'p', true);"
				+ "SELECT sf_do_user_list_add('Оператор 2', 'Операторы АЗС', 'p', true); SELECT sf_do_user_list_del('Оператор 2');"
				+ "SELECT sf_do_user_list_add('Кассир', 'Кассиры', 'k', true);"
				+ "INSERT INTO sd_user_list_param_type VALUES (100, 'Смена'), (101, 'Инкассация');");
		main = openMain(1);
	}

	@AfterEach
	void close() { closeAll(); }

	@Test
	void groupsAreCreatedRenamedGrantedAndDeleted() throws Exception {
		pGroup g = tab(main, pGroup.name);
		JList<?> list = on(() -> find(g, JList.class, x -> true));
		JTable rights = on(() -> find(g, JTable.class, x -> true));
		click(g, "Создать");
		enter("Продавцы");
		assertEquals("Группа успешно создана.", ok());
		settle();
		// New groups are appended after the existing three.
		assertEquals(List.of("Администраторы", "Операторы АЗС", "Кассиры", "Продавцы"), on(() -> List.of(list.getModel().getElementAt(0),
				list.getModel().getElementAt(1), list.getModel().getElementAt(2), list.getModel().getElementAt(3))));

		run(() -> list.setSelectedValue("Продавцы", false));
		click(g, "Изменить");
		enter("Заправщики");
		assertEquals("Группа успешно изменина.", ok());
		settle();
		assertEquals(List.of("Заправщики"), rows("SELECT title FROM sd_group_user WHERE id = 4"));

		run(() -> list.setSelectedValue("Заправщики", false));
		assertEquals(12, table(rights).size());
		// Rights rows hold id, name, the tick and the stored flag; row 3 is right 7, Кассы.
		assertEquals(List.of("7", "Кассы", "false", "false"), table(rights).get(3));
		run(() -> { rights.setValueAt(true, 3, 2); rights.setValueAt(true, 4, 2); rights.setValueAt(true, 0, 2); });
		// Сбросить discards all three pending ticks, including row 0.
		click(g, "Сбросить");
		settle();
		assertEquals("false", table(rights).get(0).get(2));
		run(() -> { rights.setValueAt(true, 3, 2); rights.setValueAt(true, 4, 2); });
		click(g, "Применить");
		assertEquals("Данные успешно сохранены.", ok());
		settle();
		// Column 3 of row 3 turns true only after the save.
		assertEquals("true", table(rights).get(3).get(3));

		sql("SELECT sf_do_user_list_add('Заправщик', 'Заправщики', 'z', true)");
		int user = Integer.parseInt(rows("SELECT id FROM sd_user_list WHERE title = 'Заправщик'").get(0));
		// Rows 3 and 4 are the only rights granted, so a member of the group sees exactly the two
		// tabs they grant.
		assertEquals(List.of("Кассы", "Резервуары"), tabs(openMain(user)));

		run(() -> list.setSelectedValue("Заправщики", false));
		click(g, "Удалить");
		answer(JOptionPane.YES_OPTION);
		// A group with users cannot be deleted; the member is removed by SQL before the second try
		// succeeds.
		assertEquals("В группе \"Заправщики\" есть пользователи, удаление невозможно.", ok());
		settle();
		sql("DELETE FROM sd_user_list WHERE title = 'Заправщик'");
		run(() -> list.setSelectedValue("Заправщики", false));
		click(g, "Удалить");
		answer(JOptionPane.YES_OPTION);
		assertEquals("Группа успешно удалена.", ok());
		settle();
		assertEquals(3, on(() -> list.getModel().getSize()));
	}

	@Test
	void emptyOrTakenGroupNameShowsTheDatabaseMessage() {
		pGroup g = tab(main, pGroup.name);
		click(g, "Создать");
		enter("");
		assertEquals("Не введено наименование группы.", ok());
		settle();
		click(g, "Создать");
		enter("Кассиры");
		assertEquals("Группа \"Кассиры\" уже существует.", ok());
		settle();
		JList<?> list = on(() -> find(g, JList.class, x -> true));
		run(() -> list.setSelectedValue("Кассиры", false));
		click(g, "Изменить");
		enter("Администраторы");
		assertEquals("Группа \"Администраторы\" уже существует.", ok());
	}

	@Test
	void usersAreCreatedEditedDeletedRestoredAndGetPasswordsAndMessages() throws Exception {
		pUser u = tab(main, pUser.name);
		JTree tree = on(() -> find(u, JTree.class, x -> true));
		// Users are indented by two spaces under their group. The deleted Оператор 2 still shows
		// here, unlike on the operators tab.
		assertEquals(List.of("Администраторы", "  Администратор", "Операторы АЗС", "  Оператор 1", "  Оператор 2", "Кассиры", "  Кассир"), lines(tree));

		click(u, "Создать");
		String[] refusals = {"Не введены фамилия, И.О.", "Не введен пароль.", "Введен неправильный e-mail.", "Введен неправильный телефон."};
		// Each input row breaks one rule in the order of the refusals: empty name, empty password,
		// e-mail without @, and a phone too short.
		String[][] inputs = {{"", "pw", "", "+7"}, {"Петров П.П.", "", "", "+7"}, {"Петров П.П.", "pw", "petrov", "+7"},
				{"Петров П.П.", "pw", "p@shop.ru", "+7 912 345"}};
		// The loop runs one step past the bad inputs; that last pass uses valid data and must
		// create the card.
		for (int i = 0; i <= inputs.length; i++) {
			String[] in = i < inputs.length ? inputs[i] : new String[] {"Петров П.П.", "pw", "p@shop.ru", "+7 (912) 345-67-89"};
			form(f -> {
				// Group index 2 is Кассиры, which is why the new user is later picked under
				// Кассиры.
				choose(f, "Группа:", 2);
				type(f, "Фамилия И.О.:", in[0]);
				type(f, "Пароль: ", in[1]);
				type(f, "Почта :", in[2]);
				type(f, "Телефон :", in[3]);
			}, JOptionPane.OK_OPTION);
			assertEquals(i < inputs.length ? refusals[i] : "Карточка успешно создана.", ok());
		}
		settle();
		pick(tree, "Кассиры", "Петров П.П.");
		String id = rows("SELECT id FROM sd_user_list WHERE title = 'Петров П.П.'").get(0);
		// The phone typed as "+7 (912) 345-67-89" is shown as "+79123456789", with only + and the
		// digits kept.
		assertEquals(List.of("Имя пользователя(" + id + "):", "Петров П.П.", "Активный", "p@shop.ru", "+79123456789"),
				List.of(text(u.lbl1), text(u.lbl2), text(u.lbl4), text(u.lbl6), text(u.lbl8)));

		click(u, "Изменить");
		form(f -> {
			// Index 1 is Операторы АЗС, and state index 1 stores active = f.
			choose(f, "Группа:", 1);
			type(f, "Фамилия И.О.:", "Петров П.");
			choose(f, "Состояние: ", 1);
			type(f, "Почта :", "");
			type(f, "Телефон :", "+79120000000");
		}, JOptionPane.OK_OPTION);
		assertEquals("Карточка успешно создана.", ok());
		settle();
		assertEquals(List.of("Петров П.|Операторы АЗС|f"), rows("SELECT u.title, g.title, u.active FROM sd_user_list u JOIN sd_group_user g ON g.id = u.id_group_user WHERE u.id = " + id));
		// Clearing the e-mail leaves the phone as the user's only parameter, type 0.
		assertEquals(List.of("0|+79120000000"), rows("SELECT typ, val FROM sd_user_list_param WHERE id_user = " + id));

		pick(tree, "Операторы АЗС", "Петров П.");
		click(u, "Изменить пароль");
		form(f -> run(() -> find(f, JPasswordField.class, x -> true).setText("new")), JOptionPane.OK_OPTION);
		assertEquals("Пароль успешно изменён.", ok());
		settle();
		// The edit blocked the user, so it is reactivated before the login check. The new password
		// returns the id and the old one throws.
		sql("UPDATE sd_user_list SET active = true WHERE id = " + id);
		assertEquals(List.of(id), rows("SELECT sf_do_login_check(0, 'Петров П.', 'new')"));
		assertThrows(Exception.class, () -> rows("SELECT sf_do_login_check(0, 'Петров П.', 'pw')"));

		click(u, "Сообщения");
		JDialog send = dialog("Отправка сообщений");
		JTable types = on(() -> find(send.getContentPane(), JTable.class, x -> true));
		assertEquals(List.of(List.of("100", "Смена", "false", "false"), List.of("101", "Инкассация", "false", "false")), table(types));
		run(() -> types.setValueAt(true, 1, 2));
		click(send.getContentPane(), "Применить");
		assertEquals("Данные успешно сохранены.", ok());
		settle();
		// Ticking type 101 stores it with value 1; the typ >= 100 filter leaves out the phone
		// parameter.
		assertEquals(List.of("101|1"), rows("SELECT typ, val FROM sd_user_list_param WHERE typ >= 100 AND id_user = " + id));

		pick(tree, "Операторы АЗС", "Петров П.");
		click(u, "Удалить");
		answer(JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно удалена.", ok());
		settle();
		pick(tree, "Операторы АЗС", "Петров П.");
		// The label keeps the active state and appends Удаленный in brackets.
		assertEquals("Активный(Удаленный)", text(u.lbl4));
		click(u, "Восстановить");
		answer(JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно удалена.", ok());
		settle();
		// Restore clears the deleted flag.
		assertEquals(List.of("f"), rows("SELECT deleted FROM sd_user_list WHERE id = " + id));
	}

	@Test
	void operatorsTabShowsOnlyOperatorGroupsAndLiveUsers() throws Exception {
		pOpers o = tab(main, pOpers.name);
		JTree tree = on(() -> find(o, JTree.class, x -> true));
		// Only Операторы АЗС is listed, and Оператор 2 is hidden because it is deleted.
		assertEquals(List.of("Операторы АЗС", "  Оператор 1"), lines(tree));

		click(o, "Создать");
		form(f -> type(f, "Фамилия И.О.: ", "Оператор 3"), JOptionPane.OK_OPTION);
		assertEquals("Карточка успешно создана.", ok());
		settle();
		assertEquals(List.of("Операторы АЗС", "  Оператор 1", "  Оператор 3"), lines(tree));
		// The new operator can log in with the password operuser, which the test never typed.
		assertEquals(1, rows("SELECT sf_do_login_check(0, 'Оператор 3', 'operuser')").size());

		pick(tree, "Операторы АЗС", "Оператор 3");
		assertEquals("Активный", text(o.lbl4));
		click(o, "Изменить");
		form(f -> { type(f, "Фамилия И.О.: ", "Оператор 4"); choose(f, "Состояние: ", 1); }, JOptionPane.OK_OPTION);
		assertEquals("Карточка успешно создана.", ok());
		settle();
		pick(tree, "Операторы АЗС", "Оператор 4");
		// State index 1 shows as Заблокированный.
		assertEquals("Заблокированный", text(o.lbl4));

		click(o, "Удалить");
		answer(JOptionPane.YES_OPTION);
		assertEquals("Карточка успешно удалена.", ok());
		settle();
		assertEquals(List.of("Операторы АЗС", "  Оператор 1"), lines(tree));
		// Deletion hides the operator from the tree while the row remains with deleted = t.
		assertEquals(List.of("t"), rows("SELECT deleted FROM sd_user_list WHERE title = 'Оператор 4'"));
	}
}
