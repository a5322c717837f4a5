package com.selbetor.AdminShop.panel;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.selbetor.AdminShop.Config;
import com.selbetor.AdminShop.mycomp.myJTextField;
import com.selbetor.connect.ConnectDB;
import com.selbetor.func.LogWriter;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * 
 * Класс реализует панель для установки списка номеров АЗС, которые видны для выбранной группы
 * пользователей.
 * 
 */
public class pGroupAccAZS extends JPanel {
  private static final long serialVersionUID = 1L;
  /** Имя настройки */
  public static String name = "Настройка списка доступных АЗС";
  /** Уровень правила */
  public static int rule = 28;
  private ConnectDB conn;
  private ResultSet rs = null;
  LogWriter log;

  // Создаем список групп пользователей
  private DefaultListModel listModel = new DefaultListModel();
  private JList list = new JList(listModel);
  private JScrollPane jsp = new JScrollPane(list);

  // Создаем кнопки для управления таблицей
  public JButton bOk = new JButton("Применить");
  public JButton bCancel = new JButton("Сбросить");

  // Создаем таблицу АЗС
  private Object[] columnNames = {"Идентификатор", "Наименование", "Использовать", "Контроль"};

  private Object[][] rowData = new Object[0][0];

  /**
   * Column 2 holds the editable check state. Column 3 keeps the state last loaded from the
   * database, so apply and reset can compare against it.
   */
  private DefaultTableModel model = new DefaultTableModel(rowData, columnNames) {

    // Columns 0 and 1 are read-only. Column 3 is editable but hidden by its zero width, so the
    // user in effect toggles only column 2.
    public boolean isCellEditable(int row, int column) {
      // Делаем невозможным изменение в первых двух ячейках
      if (column == 0 || column == 1) return false;

      return true;
    }

    public Class getColumnClass(int j) {

      switch (j) {
        case 0:
          return Integer.class;
        case 1:
          return Boolean.class;
        default:
          return Object.class;
      }
    }

  };
  public JTable tbl = new JTable(model) {
    // Разбираемся, чем редактировать и отрисовывать ячейки
    public TableCellEditor getCellEditor(int row, int col) {
      // With no column-level editor, the editor is chosen by the runtime class of the cell value,
      // not by getColumnClass. The Boolean values in columns 2 and 3 therefore get a checkbox
      // editor.
      TableCellEditor tmpEditor = this.getColumnModel().getColumn(col).getCellEditor();
      if (tmpEditor == null) {
        tmpEditor = this.getDefaultEditor(this.getModel().getValueAt(row, col).getClass());
      }
      return tmpEditor;
    }

    public TableCellRenderer getCellRenderer(int row, int col) {
      // The renderer is chosen the same way as the editor, by the class of the value actually
      // stored in the cell.
      TableCellRenderer tmpRend = this.getColumnModel().getColumn(col).getCellRenderer();
      if (tmpRend == null) {
        tmpRend = this.getDefaultRenderer(this.getModel().getValueAt(row, col).getClass());
      }
      return tmpRend;
    }
  };

  public JScrollPane jsp2 = new JScrollPane(tbl);

  int iUserNum = -1;

  private TableColumn column = null;

  /**
   * Preferred width per column. A 0 hides the column, here the id in column 0 and the loaded state
   * in column 3.
   */
  private int[] oLenColumn = {0, 400, 100, 0};

  // Служебные объекты для ввода наименования
  private JPanel jPIntName = new JPanel(new BorderLayout());
  private JLabel LInName = new JLabel("Введите наименование:");
  private JTextField TFInName = new myJTextField(40, 0);
  private ActionListener al;// Слушатель таймера для переключения фокуса
  private Timer timer;

  /**
   * Конструктор класса. Устанавливает заданнае подключение с базой данных и элемент вывода
   * информационных сообщений.
   * 
   * @param conn Подключение к базе данных
   * @param log Элемент вывода информационных сообщений.
   */
  public pGroupAccAZS(ConnectDB conn, LogWriter log) {
    // Устанавливаем менеджер размещения
    setLayout(new FormLayout("5px,fill:10px:grow(1),5px,fill:0px:grow(1),100px,100px,100px,5px",
        "5px,fill:1px:grow(1),5px,20px,5px"));

    this.conn = conn;
    this.log = log;

    // Настройки кнопок управления структурой
    bOk.setMargin(new Insets(1, 1, 1, 1));
    bOk.setIcon(Config.icon_ok);
    bCancel.setMargin(new Insets(1, 1, 1, 1));
    bCancel.setIcon(Config.icon_cancel);

    // Создаем панель для ввода наименования
    jPIntName.add(LInName, "North");
    jPIntName.add(TFInName, "Center");

    bOk.setMargin(new Insets(1, 1, 1, 1));

    // Слушатель таймера
    al = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Переводим фокус на интересующее поле
        TFInName.requestFocusInWindow();
      }
    };
    // Task выполнится через 0,25 секунд
    timer = new Timer(250, al);
    // The timer fires once, 250 ms after start, instead of every 250 ms.
    timer.setRepeats(false);

    // Устанавливаем длины столбцов
    for (int i = 0; i < 4; i++)
      vSetLenght(i);

    // Устанавливаем слушатель на список
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        // Adjusting events and deselection (index -1) are skipped, so the table is reloaded once
        // per final choice of group.
        if (!evt.getValueIsAdjusting() && list.getSelectedIndex() > -1)
          refreshOne(list.getSelectedValue().toString());
      }
    });
    // Устанавливаем действие для кнопки сброс
    bCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Заново выставляем состояния
        for (int i = 0; i < tbl.getRowCount(); i++) {
          // Reset copies the loaded state from column 3 back over the edited state in column 2.
          // Nothing is sent to the database.
          tbl.getModel().setValueAt(tbl.getModel().getValueAt(i, 3), i, 2);
        }
      }
    });
    // Устанавливаем действие для кнопки ok
    bOk.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Set to 0 on the first failed statement. It only decides whether the success message is
        // shown.
        int ok = 1;
        // 1. Если группа выбрана, то
        if (list.getSelectedIndex() > -1) {
          // 1.1. Проходим по всем строкам
          for (int i = 0; i < tbl.getRowCount(); i++) {

            // 1.1.1. Если значение флажков в ячейках разное
            if (!tbl.getModel().getValueAt(i, 2).toString().equals(
                tbl.getModel().getValueAt(i, 3).toString())) {
              // 1.1.1.1. То если флажок в ячейке 2 снят, то удаляем запись
              if (tbl.getModel().getValueAt(i, 2).toString().charAt(0) == 'f') {
                // Boolean.toString gives "true" or "false", so a first char 'f' means the box was
                // unchecked and the stored link is deleted. A changed row that is checked is
                // inserted instead.
                try {
                  // The group id is looked up by title, and LIMIT 1 takes a single id. Doubling
                  // single quotes keeps the title one SQL literal, e.g. A'B becomes 'A''B'. The
                  // id_shop condition limits the delete to the current shop.
                  conn
                      .Exec("DELETE FROM sd_group_user_azslist "
                          + "WHERE id = (SELECT id FROM sd_group_user WHERE title ='"
                          + list.getSelectedValue().toString().replace("'", "''") + "' LIMIT 1) "
                          + "AND id_shopaccess = '" + tbl.getModel().getValueAt(i, 0)
                          + "'  AND id_shop=sf_get_cur_id_shop()");
                } catch (SQLException ex) {
                  log.writeOp(ex.getMessage());
                  ok = 0;
                  // Processing stops at the first error. Rows before it stay as executed, and rows
                  // after it are not sent.
                  break;
                }
              }
              // 1.1.2. Иначе
              else {
                // 1.1.2.1.Добавление новой записи
                try {
                  // Inserts the group id, the current shop and the station id. The station id is
                  // read from column 0 as text and quoted.
                  conn.Exec("INSERT INTO sd_group_user_azslist (id, id_shop, id_shopaccess) "
                      + "VALUES ((SELECT id FROM sd_group_user WHERE title ='"
                      + list.getSelectedValue().toString().replace("'", "''")
                      + "' LIMIT 1), sf_get_cur_id_shop(), "
                      + "'" + tbl.getModel().getValueAt(i, 0) + "')");
                } catch (SQLException ex) {
                  log.writeOp(ex.getMessage());
                  ok = 0;
                  break;
                }
              }
            }
          }

          // The reload below runs even after an error, so the table then shows the database state
          // and any unsent edits are dropped.
          if (ok != 0) JOptionPane.showMessageDialog(null, "Данные успешно сохранены.", "",
              JOptionPane.PLAIN_MESSAGE);

          // 1.2. Заново выставляем состояния
          refreshOne(list.getSelectedValue().toString());
        } else {// 2. Выдаем сообщение о том что группа не выбрана
          JOptionPane.showMessageDialog(null, "Группа не выбрана.", "Ошибка",
              JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
    });
    // Добавление на форму
    add(jsp, new CellConstraints(2, 2, 1, 3, CellConstraints.FILL, CellConstraints.FILL));
    add(jsp2, new CellConstraints(4, 2, 4, 1, CellConstraints.FILL, CellConstraints.FILL));
    add(bOk, new CellConstraints(6, 4, 1, 1, CellConstraints.FILL, CellConstraints.FILL));
    add(bCancel, new CellConstraints(7, 4, 1, 1, CellConstraints.FILL, CellConstraints.FILL));

    // Only the group list is loaded here. The table stays empty until a group is selected.
    refresh();
  }

  /**
   * Функция освежает список групп пользователей.
   * 
   */
  private void refresh() {
    // Сбрасываем список и таблицу
    list.clearSelection();
    // The list selection is cleared before the models, so the listener sees index -1 and does not
    // query for a group that is being removed.
    tbl.clearSelection();

    // Очищаем таблицу и список
    while (model.getRowCount() > 0)
      model.removeRow(0);
    listModel.clear();

    try {
      // Сперва заполняем список групп
      rs = conn.QueryAsk("SELECT * FROM sf_get_group_user_list()");
      while (rs.next()) {
        // The first column is the group title. Titles are the keys later put into the SQL.
        listModel.addElement(rs.getString(1));
      }
    } catch (SQLException ex) {
      log.writeErr(ex.getMessage());
    }
  }

  /**
   * Функция устанавливает ширину колонки таблицы.
   * 
   * @param columnIndex Номер колонки
   */
  private void vSetLenght(int columnIndex) {
    // Устанавливаем область отображения
    column = tbl.getColumnModel().getColumn(columnIndex);
    // Устанавливаем, способен ли столбец изменять длину
    if (oLenColumn[columnIndex] == 0) {
      // Preferred width is kept within min..max, so the limits are set first, min before max as
      // max never drops below min. All three at 0 hide the column.
      column.setMinWidth(0);
      column.setMaxWidth(0);
      column.setPreferredWidth(0);
    } else {
      // Max is raised first so that min 15 and the preferred width are not clipped by an earlier
      // lower max.
      column.setMaxWidth(Integer.MAX_VALUE);
      column.setMinWidth(15);
      column.setPreferredWidth(oLenColumn[columnIndex]);
    }
  }

  /**
   * Функция освежает наличие списка номеров АЗС, выбранной группы.
   * 
   * @param title Наименование группы, для которой нужно освежить список доступных АЗС.
   */
  private void refreshOne(String title) {
    // Очищаем таблицу
    while (model.getRowCount() > 0)
      model.removeRow(0);

    try {
      // The LEFT JOIN lists every station. The CASE gives 1 only when the selected group has a
      // link in the current shop, otherwise 0. The name column joins doc_num and title with a
      // space, e.g. 12 and North give "12 North".
      rs = conn
          .QueryAsk("select sd_ident.id,sd_ident.doc_num::text||' '||sd_ident.title as doc_num, CASE WHEN sel.val IS NULL THEN 0 ELSE 1 END "
              + " from sd_ident LEFT JOIN (select sd_group_user_azslist.id_shopaccess, 1 as val "
              + " from sd_group_user, sd_group_user_azslist "
              + " where sd_group_user.title='"
              + title.replace("'", "''")
              + "'"
              + "      AND sd_group_user.id=sd_group_user_azslist.id"
              + "      AND sd_group_user.id_shop=sd_group_user_azslist.id_shop"
              + "      AND sd_group_user.id_shop=sf_get_cur_id_shop()) as sel "
              + " ON sel.id_shopaccess=sd_ident.id "
              + " ORDER BY sd_ident.id ");
      // Заново наполняем таблицу
      while (rs.next()) {
        // getBoolean maps 1 to true and 0 to false. The same value goes into columns 2 and 3, so a
        // freshly loaded row shows no pending change.
        model.addRow(new Object[] {rs.getString(1), rs.getString(2),
            rs.getBoolean(3), rs.getBoolean(3)});
      }
      // Говорим, что модель изменилась
      model.newRowsAdded(new TableModelEvent(model));
    } catch (SQLException ex) {
      log.writeErr(ex.getMessage());
    }
  }
}
