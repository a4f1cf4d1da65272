package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

/**
 * 平台替身：单据列表控件。显示的行是刷新时按列表过滤查到的单据（页面里嵌的列表用 setFilterParameter 给的过滤）；
 * 选中行由用户（驱动）或插件（putSelectedRows）给出。
 */
public class BillList extends Control {

    private List<DynamicObject> rows = new ArrayList<>();
    private List<Map<String, Object>> cells = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRow;
    private Runnable loader;
    private ListFilterParameter filterParameter = new ListFilterParameter();

    /** 宿主设置：刷新时如何取行 */
    public void setLoader(Runnable loader) {
        this.loader = loader;
    }

    /** 列表各行各列的显示值 */
    public List<Map<String, Object>> getCells() {
        return cells;
    }

    public void setCells(List<Map<String, Object>> cells) {
        this.cells = cells;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        selectedRows.clear();
        selectedRows.addAll(rows);
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(ListFilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow currentSelectedRow) {
        this.currentSelectedRow = currentSelectedRow;
    }

    public void refresh() {
        loader.run();
    }

    public void refreshData() {
        loader.run();
    }
}
