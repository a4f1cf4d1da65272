package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.FormOperate;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;

/**
 * 替身宿主：一个打开的页面。它派发插件事件，并记下用户能看到的东西：提示、确认框、打开的子页面及其参数、
 * 可见与可用、打开与下载的地址、列表的行、发给前端的控件指令（ClientViewProxy）。公开的 set、click、clickItem、operate、openF7、hyperlink、
 * selectRows、selectEntryRows、selectListRows、search、answer、closeWith 等方法就是用户的操作（驱动）。
 */
public class FormView implements IFormView {

    private final FormShowParameter parameter;
    private final FormView parent;
    private final JSONObject meta;
    private final String entityId;
    private final FormModel model;
    private final PageCache pageCache = new PageCache();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, List<AbstractFormPlugin>>> listeners = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final List<String> urls = new ArrayList<>();
    private final Map<String, FormView> containers = new HashMap<>();
    private final Map<String, CommonFilterColumn> filterColumns = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;
    private Object returnData;
    private boolean shown;
    private boolean closed;

    FormView(FormShowParameter parameter, FormView parent, JSONObject meta, String entityId, DynamicObjectType type) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = meta;
        this.entityId = entityId;
        this.model = new FormModel(this, type);
    }

    public static FormView of(IFormView view) {
        return (FormView) view;
    }

    // ---------- 宿主内部 ----------

    List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    boolean isShown() {
        return shown;
    }

    void setShown() {
        shown = true;
    }

    boolean isList() {
        return parameter instanceof ListShowParameter;
    }

    /** 登记插件接收某类事件（click、itemClick）的控件 */
    public void listen(String event, AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            listeners.computeIfAbsent(event, k -> new HashMap<>()).computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    private List<AbstractFormPlugin> listeners(String event, String key) {
        return listeners.getOrDefault(event, new HashMap<>()).getOrDefault(key, new ArrayList<>());
    }

    // ---------- IFormView ----------

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Forms.view(pageId);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        // Only the page cache and the client view proxy are served here, and any other service
        // type gives null. The platform view also serves its other page services.
        return serviceType == IPageCache.class ? (T) pageCache : serviceType == IClientViewProxy.class ? (T) clientViewProxy : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            if (control == null) {
                return null;
            }
            control.bind(key, this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /**
     * 按登记的种类新建控件；种类可带参数：页面里嵌的单据列表 "billlist:实体"（按它的过滤列出该实体的单据），
     * 页签 "tab:页签"（打开时的当前页签）
     */
    private Control newControl(String key) {
        JSONObject declared = meta.getJSONObject("controls");
        String kind = declared == null ? null : declared.getString(key);
        String arg = kind != null && kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
        kind = arg == null ? kind : kind.substring(0, kind.indexOf(':'));
        if (kind == null && isList() && "billlistap".equals(key)) {
            kind = "billlist";
        }
        if (kind == null) {
            DynamicProperty property = model.find(key);
            if (property == null) {
                return null;
            }
            kind = property.isRef() ? "basedata" : "entry".equals(property.getKind()) ? "entrygrid" : "field";
        }
        switch (kind) {
            case "basedata":
                return new BasedataEdit();
            case "field":
                return new FieldEdit();
            case "entrygrid":
                return new EntryGrid();
            case "billlist":
                BillList list = new BillList();
                if (arg != null) {
                    list.setLoader(() -> list.setRows(Forms.rows(arg, Forms.filters(list.getFilterParameter()))));
                }
                return list;
            case "tree":
                return new TreeView();
            case "tab":
                Tab tab = new Tab();
                tab.activeTab(arg);
                return tab;
            case "cardentry":
                return new CardEntry();
            case "search":
                return new Search();
            case "button":
                return new Button();
            case "label":
                return new Label();
            case "vector":
                return new Vector();
            case "container":
                return new Container();
            default:
                return new Control();
        }
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        FormView child = Forms.show(showParameter, this);
        shownForms.add(child);
        String target = showParameter.getOpenStyle().getTargetKey();
        if (showParameter.getOpenStyle().getShowType() == ShowType.InContainer && target != null) {
            FormView replaced = containers.put(target, child);
            if (replaced != null) {
                Forms.closed(replaced);
            }
        }
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        // The confirm box is only recorded until answer is called, and the options and confirm
        // type are ignored. The platform builds a dialog from them on the client.
        confirmMessage = message;
        confirmListener = listener;
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The detail text and custom button names are dropped in this stub, while the platform
        // shows them in the dialog.
        showConfirm(message, options, confirmType, listener);
    }

    @Override
    public void setVisible(Boolean visibleValue, String... keys) {
        for (String key : keys) {
            // Visibility is kept here instead of being sent to the client, and keys never set read
            // as visible through isVisible.
            visible.put(key, visibleValue);
        }
    }

    @Override
    public void setEnable(Boolean enableValue, String... keys) {
        for (String key : keys) {
            enable.put(key, enableValue);
        }
    }

    @Override
    public void updateView() {
        // 视图直接读模型，无需刷新
    }

    @Override
    public void updateView(String key) {
        // 视图直接读模型，无需刷新
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // Metadata is merged per key and kept for getControlMetadata rather than pushed to the
        // client as the platform does.
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        closed = true;
        Forms.closed(this);
        if (parameter.getCloseCallBack() != null) {
            parameter.getCloseCallBack().getPlugin().closedCallBack(
                    new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData));
        }
    }

    @Override
    public void invokeOperation(String operationKey) {
        JSONObject operations = meta.getJSONObject("operations");
        String type = operations == null || operations.getString(operationKey) == null ? "donothing" : operations.getString(operationKey);
        String entry = type.contains(":") ? type.substring(type.indexOf(':') + 1) : null;
        type = entry == null ? type : type.substring(0, type.indexOf(':'));
        FormOperate source = "save".equals(type) ? new Save(operationKey) : "refresh".equals(type) ? new Refresh(operationKey)
                : "deleteentry".equals(type) ? new DeleteEntry(operationKey) : "donothing".equals(type) ? new Donothing(operationKey)
                : new FormOperate(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            return;
        }
        OperationResult result = new OperationResult();
        if ("refresh".equals(type) && isList()) {
            ((BillList) getControl("billlistap")).refresh();
        } else if ("newentry".equals(type)) {
            int row = model.createNewEntryRow(entry);
            AfterAddRowEventArgs added = new AfterAddRowEventArgs(model.find(entry),
                    new RowDataEntity[]{new RowDataEntity(row, model.getEntryRowEntity(entry, row))});
            plugins.forEach(plugin -> plugin.afterAddRow(added));
        } else if ("deleteentry".equals(type)) {
            EntryGrid grid = getControl(entry);
            int[] rows = grid.getSelectRows();
            model.deleteEntryRows(entry, rows);
            grid.selectRows(model.getEntryRowCount(entry) == 0 ? new int[0] : new int[]{Math.max(rows[0] - 1, 0)});
            AfterDeleteRowEventArgs deleted = new AfterDeleteRowEventArgs(model.find(entry), rows);
            plugins.forEach(plugin -> plugin.afterDeleteRow(deleted));
        } else if ("refresh".equals(type)) {
            DynamicObject stored = Store.find(entityId, model.getDataEntity().getPkValue());
            model.setData(stored == null ? model.getDataEntity() : stored);
            Forms.bind(this, meta);
        } else {
            List<DynamicObject> rows = new ArrayList<>();
            if (isList()) {
                for (Object pk : ((BillList) getControl("billlistap")).getSelectedRows().getPrimaryKeyValues()) {
                    rows.add(Store.find(entityId, pk));
                }
            } else {
                rows.add(model.getDataEntity());
            }
            result = Operations.execute(entityId, operationKey, rows.toArray(new DynamicObject[0]));
            result.getMessages().forEach(this::showErrorNotification);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operationKey, source, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
    }

    @Override
    public void openUrl(String url) {
        // Opening an address only records it here, whereas the platform has the client open it.
        urls.add(url);
    }

    @Override
    public void download(String url) {
        // Downloading only records the address, so nothing is fetched, unlike the platform, where
        // the client downloads it.
        urls.add(url);
    }

    // ---------- 用户的操作（驱动） ----------

    /** 改表头字段的值 */
    public void set(String key, Object value) {
        model.setValue(key, value);
    }

    /** 改分录某行的字段值（该行成为当前行） */
    public void set(String key, Object value, int row) {
        String entry = model.entryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        model.setValue(key, value, row);
    }

    /** 点击按钮等控件；与页面的操作同名的按钮随后执行该操作 */
    public void click(String key) {
        EventObject event = new EventObject(getControl(key));
        listeners("click", key).forEach(plugin -> plugin.click(event));
        JSONObject operations = meta.getJSONObject("operations");
        if (operations != null && operations.containsKey(key)) {
            invokeOperation(key);
        }
    }

    /** 选中分录（卡片）的行，第一行成为当前行；卡片分录随后通知选择行的监听者 */
    public void selectEntryRows(String entryKey, int... rows) {
        EntryGrid grid = getControl(entryKey);
        List<Integer> oldRows = Arrays.stream(grid.getSelectRows()).boxed().collect(Collectors.toList());
        grid.selectRows(rows);
        if (grid instanceof CardEntry) {
            ((CardEntry) grid).selectRowsChanged(Arrays.stream(rows).boxed().collect(Collectors.toList()), oldRows);
        }
    }

    /** 在页面里嵌的单据列表上再勾选这些主键的行 */
    public void selectListRows(String listKey, Object... pks) {
        BillList list = getControl(listKey);
        for (Object pk : pks) {
            list.getSelectedRows().add(new ListSelectedRow(pk));
        }
    }

    /** 在搜索框输入文本后回车 */
    public void search(String searchKey, String text) {
        ((Search) getControl(searchKey)).enter(text);
    }

    /** 点击工具栏的菜单项；菜单项绑定了操作时随后执行该操作 */
    public void clickItem(String toolbarKey, String itemKey) {
        ItemClickEvent event = new ItemClickEvent(getControl(toolbarKey), itemKey, itemKey);
        listeners("itemClick", toolbarKey).forEach(plugin -> plugin.itemClick(event));
        JSONObject operations = meta.getJSONObject("operations");
        if (operations != null && operations.containsKey(itemKey)) {
            invokeOperation(itemKey);
        }
    }

    /** 点击树上的节点 */
    public void clickNode(String treeKey, String nodeId) {
        TreeView tree = getControl(treeKey);
        TreeNode node = tree.find(nodeId);
        tree.treeNodeClick(node == null ? null : node.getParentid(), nodeId);
    }

    /** 选中页签 */
    public void selectTab(String tabKey, String tabPageKey) {
        ((Tab) getControl(tabKey)).selectTab(tabPageKey);
    }

    /** 执行页面的操作 */
    public void operate(String operationKey) {
        invokeOperation(operationKey);
    }

    /** 打开基础资料字段的 F7：触发 beforeF7Select，按其过滤打开所引用实体的列表 */
    public FormView openF7(String key, int row) {
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(model.property(key).getRefEntity());
        list.getOpenStyle().setShowType(ShowType.Modal);
        String entry = model.entryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, model.property(key), row, list);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        event.getCustomQFilters().forEach(list.getListFilterParameter().getQFilters()::add);
        FormView f7 = Forms.show(list, this);
        shownForms.add(f7);
        return f7;
    }

    public FormView openF7(String key) {
        return openF7(key, -1);
    }

    /** 点击列表某行（按主键）某字段的超链接；插件没有取消时打开该单据 */
    public void hyperlink(String fieldName, Object pk) {
        BillList list = getControl("billlistap");
        selectRows(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldName, list.getRows().indexOf(
                list.getRows().stream().filter(row -> Values.eq(row.getPkValue(), pk)).findFirst().orElse(null))));
        for (AbstractFormPlugin plugin : plugins) {
            ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(entityId);
            bill.setPkId(pk);
            showForm(bill);
        }
    }

    /** 点击分录表格某行某字段的超链接 */
    public void hyperlink(String entryKey, String fieldName, int row) {
        EntryGrid grid = getControl(entryKey);
        model.setEntryCurrentRowIndex(entryKey, row);
        for (HyperLinkClickListener listener : grid.getHyperLinkClickListeners()) {
            listener.hyperLinkClick(new HyperLinkClickEvent(grid, fieldName, row));
        }
    }

    /** 在列表上勾选这些主键的行（最后一行为当前行） */
    public void selectRows(Object... pks) {
        BillList list = getControl("billlistap");
        list.getSelectedRows().clear();
        for (Object pk : pks) {
            DynamicObject stored = Store.find(entityId, pk);
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicProperty status = stored.getDataEntityType().getProperty("billstatus") != null
                    ? stored.getDataEntityType().getProperty("billstatus") : stored.getDataEntityType().getProperty("status");
            row.setBillStatus(status == null ? null : stored.getString(status.getName()));
            list.getSelectedRows().add(row);
            list.setCurrentSelectedRowInfo(row);
        }
    }

    /** 在列表的过滤面板上选过滤字段的值（日期字段给起、止），列表随之刷新 */
    public void filter(String fieldName, Object... values) {
        filterColumns.get(fieldName).setDefaultValues(java.util.Arrays.asList(values));
        ((BillList) getControl("billlistap")).refresh();
    }

    /** 列表过滤面板的常用过滤字段 */
    public Map<String, CommonFilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** 列表某列各行的显示值 */
    public List<Object> getListCells(String column) {
        List<Object> values = new ArrayList<>();
        ((BillList) getControl("billlistap")).getCells().forEach(row -> values.add(row.get(column)));
        return values;
    }

    /** 回答确认框 */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmMessage = null;
        confirmListener = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /** 子页面带着数据返回并关闭 */
    public void closeWith(Object data) {
        returnDataToParent(data);
        close();
    }

    // ---------- 用户看到的 ----------

    public List<String> getNotifications() {
        return notifications;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** 最近打开的子页面 */
    public FormView lastShown() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnable(String key) {
        return enable.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isMustInput(String key) {
        return ((FieldEdit) getControl(key)).isMustInput();
    }

    /** 容器里显示着的页面 */
    public FormView getContainer(String targetKey) {
        return containers.get(targetKey);
    }

    /** 页面绑定的某类插件（驱动经它做宿主页面提供的用户操作，如申报页面改单元格） */
    public <T> T getPlugin(Class<T> type) {
        return plugins.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /** 交给界面的控件属性 */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, new HashMap<>());
    }

    public List<String> getUrls() {
        return urls;
    }

    public boolean isClosed() {
        return closed;
    }

    /** 列表显示的行 */
    public List<DynamicObject> getListRows() {
        return getListRows("billlistap");
    }

    /** 页面里某个单据列表显示的行 */
    public List<DynamicObject> getListRows(String listKey) {
        return ((BillList) getControl(listKey)).getRows();
    }

    /** 列表的过滤条件（列表参数的与插件加的） */
    public List<QFilter> getListFilters() {
        return Forms.filters(((ListShowParameter) parameter).getListFilterParameter());
    }

    @Override
    public String toString() {
        return parameter.getFormId() + (isList() ? "(" + entityId + ")" : "") + " " + parameter.getCustomParams();
    }
}
