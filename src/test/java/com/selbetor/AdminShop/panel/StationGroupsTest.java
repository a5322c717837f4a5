/*
 * Exercises the three panels that group stations and grant them to user groups. pGroupShop manages
 * station groups, their member stations and their rules. pGroupAccAZS and pGroupAccGrpAZS tick
 * stations or station groups for a user group. Setup adds a second station, the user group Кассиры
 * and the station group Север holding station 1, then opens the main window as user 1. In these
 * tables column 2 is the editable tick; Сбросить discards unsaved ticks and Применить writes them
 * to the database.
 */
package com.selbetor.AdminShop.panel;

import static com.selbetor.AdminShop.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selbetor.AdminShop.frmMain;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StationGroupsTest {
	frmMain main;

	@BeforeEach
	void open() throws Exception {
		freshSchema();
		// Север gets station 1 here; the rule test later relies on that membership.
		sql("SELECT sf_do_ident_add(2, 'АЗС 2', 1, 1, 1, 1, 2, 12, '', '', '', 2, 5); SELECT sf_do_group_user_add('Кассиры');"
				+ "SELECT sf_do_group_ident_add('Север'); SELECT sf_do_group_list_ident_add('Север', 1, true);");
		main = openMain(1);
	}

	@AfterEach
	void close() { closeAll(); }

	@Test
	void groupsAreCreatedFilledRuledRenamedAndDeleted() throws Exception {
		pGroupShop g = tab(main, pGroupShop.name);
		JList<?> list = on(() -> find(g, JList.class, x -> true));
		click(g, "Создать");
		enter("Юг");
		assertEquals("Группа АЗС успешно создана.", ok());
		settle();
		// The list now holds Север and the new group Юг.
		assertEquals(2, on(() -> list.getModel().getSize()));

		run(() -> list.setSelectedValue("Юг", false));
		// Station table cells: id, name, the tick, a second flag and the greyed count in column 4;
		// both stations start unticked in Юг.
		assertEquals(List.of(List.of("1", "АЗС 1", "false", "false", "0"), List.of("2", "АЗС 2", "false", "false", "0")), table(g.tbl));
		// The only rule, id 1, limits a station to one group that carries this rule.
		assertEquals(List.of(List.of("1", "АЗС может входить только в одну группу с этим правилом", "false", "false")), table(g.tbl2));
		run(() -> { g.tbl.setValueAt(true, 0, 2); g.tbl2.setValueAt(true, 0, 2); });
		// Сбросить reverts both unsaved ticks to false.
		click(g, "Сбросить");
		settle();
		assertEquals("false", table(g.tbl).get(0).get(2));
		assertEquals("false", table(g.tbl2).get(0).get(2));
		run(() -> { g.tbl.setValueAt(true, 1, 2); g.tbl2.setValueAt(true, 0, 2); });
		click(g, "Применить");
		assertEquals("Данные успешно сохранены.", ok());
		settle();
		// Ticking station 2 and rule 1 stores station 2 in Юг and access {1} on the group.
		assertEquals(List.of("Юг|2|{1}"), rows("SELECT g.title, l.id_shop, g.access FROM sd_group_ident g JOIN sd_group_ident_list l ON l.id_group_ident = g.id WHERE g.title = 'Юг'"));

		run(() -> list.setSelectedValue("Юг", false));
		click(g, "Изменить");
		enter("Запад");
		assertEquals("Группа АЗС успешно изменина.", ok());
		settle();
		run(() -> list.setSelectedValue("Запад", false));
		click(g, "Удалить");
		answer(JOptionPane.YES_OPTION);
		assertEquals("Группа АЗС успешно удалена.", ok());
		settle();
		// Deleting the renamed group also removes its station rows, leaving only Север's station
		// 1.
		assertEquals(List.of("Север"), rows("SELECT title FROM sd_group_ident"));
		assertEquals(List.of("1"), rows("SELECT id_shop FROM sd_group_ident_list"));
	}

	@Test
	void emptyOrTakenNameShowsTheDatabaseMessage() {
		pGroupShop g = tab(main, pGroupShop.name);
		click(g, "Создать");
		enter("  ");
		assertEquals("Не введено наименование группы АЗС.", ok());
		settle();
		click(g, "Создать");
		enter("Север");
		// A taken name is refused with the database message, which quotes the name.
		assertEquals("Группа АЗС \"Север\" уже существует.", ok());
	}

	@Test
	void ruleOneGreysStationsOfOtherRuleOneGroups() throws Exception {
		// The UPDATE runs while Север is the only group, so only Север gets rule 1; Юг is added
		// afterwards without it, and the window is reopened to load both.
		sql("UPDATE sd_group_ident SET access = '{1}'; SELECT sf_do_group_ident_add('Юг');");
		closeAll();
		pGroupShop g = tab(openMain(1), pGroupShop.name);
		JList<?> list = on(() -> find(g, JList.class, x -> true));
		run(() -> list.setSelectedValue("Юг", false));
		// Юг lacks rule 1 so far, so neither station is greyed (0), even though station 1 sits in
		// Север under rule 1.
		assertEquals(List.of("0", "0"), List.of(table(g.tbl).get(0).get(4), table(g.tbl).get(1).get(4)));

		run(() -> g.tbl2.setValueAt(true, 0, 2));
		click(g, "Применить");
		ok();
		settle();
		// Once Юг takes rule 1, station 1 (in Север, also rule 1) counts 1 and its tick locks,
		// while station 2, in no rule-1 group, stays editable.
		assertEquals(List.of("1", "0"), List.of(table(g.tbl).get(0).get(4), table(g.tbl).get(1).get(4)));
		assertFalse(on(() -> g.tbl.isCellEditable(0, 2)));
		assertTrue(on(() -> g.tbl.isCellEditable(1, 2)));
	}

	@Test
	void userGroupsSeeTheTickedStations() throws Exception {
		pGroupAccAZS a = tab(main, pGroupAccAZS.name);
		JList<?> list = on(() -> find(a, JList.class, x -> true));
		JTable t = on(() -> find(a, JTable.class, x -> true));
		run(() -> list.setSelectedValue("Кассиры", false));
		// The display column puts a number in front of each station name.
		assertEquals(List.of(List.of("1", "1 АЗС 1", "false", "false"), List.of("2", "12 АЗС 2", "false", "false")), table(t));
		JTableHeader h = on(t::getTableHeader);
		// Presses the header at x=1, then drags and releases at x=30, trying to widen the
		// zero-width id column 0.
		for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED})
			run(() -> h.dispatchEvent(new MouseEvent(h, id, 0, InputEvent.BUTTON1_DOWN_MASK, id == MouseEvent.MOUSE_PRESSED ? 1 : 30, 5, 1, false, MouseEvent.BUTTON1)));
		assertEquals(0, on(() -> t.getColumnModel().getColumn(0).getWidth()), "the hidden id column cannot be dragged open");
		run(() -> t.setValueAt(true, 0, 2));
		click(a, "Сбросить");
		settle();
		assertEquals("false", table(t).get(0).get(2));
		// After the reset, station 2 alone is ticked and saved.
		run(() -> t.setValueAt(true, 1, 2));
		click(a, "Применить");
		assertEquals("Данные успешно сохранены.", ok());
		settle();
		// The tick is stored as one row in sd_group_user_azslist.
		assertEquals(List.of("2|1|2"), rows("SELECT * FROM sd_group_user_azslist"));
		// Unticking and applying again removes the row, so Применить deletes as well as inserts.
		run(() -> t.setValueAt(false, 1, 2));
		click(a, "Применить");
		ok();
		settle();
		assertEquals(List.of(), rows("SELECT * FROM sd_group_user_azslist"));
	}

	@Test
	void userGroupsSeeTheTickedStationGroups() throws Exception {
		pGroupAccGrpAZS a = tab(main, pGroupAccGrpAZS.name);
		JList<?> list = on(() -> find(a, JList.class, x -> true));
		JTable t = on(() -> find(a, JTable.class, x -> true));
		run(() -> list.setSelectedValue("Кассиры", false));
		assertEquals(List.of(List.of("1", "Север", "false", "false")), table(t));
		run(() -> t.setValueAt(true, 0, 2));
		click(a, "Сбросить");
		settle();
		assertEquals("false", table(t).get(0).get(2));
		run(() -> t.setValueAt(true, 0, 2));
		click(a, "Применить");
		assertEquals("Данные успешно сохранены.", ok());
		settle();
		// The tick is stored as one row in sd_group_user_azsgrouplist.
		assertEquals(List.of("2|1|1"), rows("SELECT * FROM sd_group_user_azsgrouplist"));
		// Column 3 turns true only after the save, so it shows the stored state rather than the
		// pending tick.
		assertEquals("true", table(t).get(0).get(3));
	}
}
