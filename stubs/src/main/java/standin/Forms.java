package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 替身宿主：页面注册表与打开页面。注册读自各模块的 metadata/forms.json：页面标识 ->
 * {"entity": 页面实体（缺省为同名实体）, "plugins": [表单插件], "listplugins": [该实体列表的插件],
 *  "controls": {控件标识: tree、tab、entrygrid、cardentry、billlist、button、label、vector、search、container 等，
 *  页面里嵌的单据列表为 "billlist:实体"，页签可给打开时的当前页签 "tab:页签"},
 *  "operations": {操作标识: save、refresh、donothing、给分录加一行的 "newentry:分录"、
 *  删分录选中行的 "deleteentry:分录"（选中移到前一行，再触发 afterDeleteRow）等；与操作同名的按钮点击后执行该操作；
 *  单据页面的 refresh 从库里重载已保存的数据并重新绑定（见 bind）},
 *  "appid": 页面所属的应用（打开时没有给应用的，用它）}。
 * 打开页面依次触发各插件的 initialize、registerListener、afterCreateNewData（新建数据时）、beforeBindData、afterBindData；
 * 列表页面（ListShowParameter）显示单据实体在列表过滤下的行；页面里嵌的单据列表（"billlist:实体"）在绑定数据后按它的过滤载入。
 * 打开子页面时，参数里的动态对象与动态对象集合如平台那样序列化为 JSON 再读回（fastjson），子页面读到的是 JSONObject、JSONArray。
 */
public final class Forms {

    private static JSONObject registry;
    private static final Map<String, FormView> VIEWS = new HashMap<>();

    private Forms() {
    }

    /** 用户从菜单打开页面 */
    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return show(parameter, null);
    }

    public static FormView open(FormShowParameter parameter) {
        return show(parameter, null);
    }

    /** 用户打开某实体的列表 */
    public static FormView openList(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        return show(parameter, null);
    }

    public static FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    static void closed(FormView view) {
        VIEWS.remove(view.getPageId());
    }

    private static JSONObject meta(String formId, boolean required) {
        if (registry == null) {
            registry = Resources.merged("metadata/forms.json");
        }
        JSONObject meta = registry.getJSONObject(formId);
        if (meta == null && required) {
            throw new IllegalArgumentException("页面未注册：" + formId);
        }
        return meta == null ? new JSONObject() : meta;
    }

    static FormView show(FormShowParameter parameter, FormView parent) {
        boolean list = parameter instanceof ListShowParameter;
        String formId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        JSONObject meta = meta(formId, !list);
        if (parameter.getAppId() == null) {
            parameter.setAppId(meta.getString("appid"));
        }
        String entity = list ? formId : meta.getString("entity") != null ? meta.getString("entity") : formId;
        DynamicObjectType type;
        try {
            // A page whose entity has no metadata still opens here with a bare type named after
            // the entity, where the platform cannot open it.
            type = EntityMetadataCache.getDataEntityType(entity);
        } catch (IllegalArgumentException e) {
            type = new DynamicObjectType(entity);
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getFormShowParameter().getFormId());
            Map<String, Object> params = new HashMap<>(parameter.getCustomParams());
            params.replaceAll((key, value) -> value instanceof DynamicObject || value instanceof DynamicObjectCollection
                    ? JSON.parse(JSON.toJSONString(plain(value))) : value);
            parameter.setCustomParams(params);
        }
        FormView view = new FormView(parameter, parent, meta, entity, type);
        VIEWS.put(view.getPageId(), view);
        for (Object className : (JSONArray) meta.getOrDefault(list ? "listplugins" : "plugins", new JSONArray())) {
            AbstractFormPlugin plugin = newInstance((String) className);
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        EventObject event = new EventObject(view);
        // Only these opening events are raised, in this order. The platform raises more, such as
        // createNewData before afterCreateNewData.
        view.getPlugins().forEach(AbstractFormPlugin::initialize);
        view.getPlugins().forEach(plugin -> plugin.registerListener(event));
        if (list) {
            loadList(view, type, (ListShowParameter) parameter, meta);
        } else if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            ((FormModel) view.getModel()).setData(Store.find(entity, ((BillShowParameter) parameter).getPkId()));
        } else {
            view.getPlugins().forEach(plugin -> plugin.afterCreateNewData(event));
        }
        bind(view, meta);
        view.setShown();
        return view;
    }

    /** 绑定数据：beforeBindData、afterBindData，再按过滤载入页面里嵌的单据列表（打开与刷新单据时） */
    static void bind(FormView view, JSONObject meta) {
        EventObject event = new EventObject(view);
        view.getPlugins().forEach(plugin -> plugin.beforeBindData(event));
        view.getPlugins().forEach(plugin -> plugin.afterBindData(event));
        JSONObject controls = meta.getJSONObject("controls");
        for (String key : controls == null ? new ArrayList<String>() : controls.keySet()) {
            if (controls.getString(key).startsWith("billlist:")) {
                ((BillList) view.getControl(key)).refresh();
            }
        }
    }

    /**
     * 列表：过滤面板的常用过滤字段（meta "filters"）先经 filterContainerInit 给出缺省值与可选项；取数时用户选的过滤
     * （基础资料名称字段按 id，日期字段为起止区间，其余为“在其中”）经 setFilter，与列表参数的过滤一起定出行；
     * 各列（meta "columns"）的单元格显示前经 packageData。
     */
    private static void loadList(FormView view, DynamicObjectType type, ListShowParameter parameter, JSONObject meta) {
        List<AbstractListPlugin> plugins = new ArrayList<>();
        view.getPlugins().stream().filter(AbstractListPlugin.class::isInstance).forEach(plugin -> plugins.add((AbstractListPlugin) plugin));
        List<FilterColumn> columns = new ArrayList<>();
        for (Object field : (JSONArray) meta.getOrDefault("filters", new JSONArray())) {
            columns.add(new CommonFilterColumn((String) field));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(columns);
        plugins.forEach(plugin -> plugin.filterContainerInit(init));
        columns.forEach(column -> view.getFilterColumns().put(column.getFieldName(), (CommonFilterColumn) column));
        BillList billList = view.getControl("billlistap");
        billList.setLoader(() -> {
            List<QFilter> chosen = new ArrayList<>();
            view.getFilterColumns().forEach((field, column) -> {
                List<Object> values = column.getDefaultValues();
                if (field.endsWith(".name") && !values.isEmpty()) {
                    chosen.add(new QFilter(field.substring(0, field.length() - 5) + ".id", "in", values));
                } else if ("date".equals(type.resolve(field).getKind()) && values.size() == 2) {
                    chosen.add(new QFilter(field, ">=", values.get(0)).and(field, "<=", values.get(1)));
                } else if (!values.isEmpty()) {
                    chosen.add(new QFilter(field, "in", values));
                }
            });
            SetFilterEvent event = new SetFilterEvent(chosen);
            plugins.forEach(plugin -> plugin.setFilter(event));
            List<QFilter> filters = filters(parameter.getListFilterParameter());
            filters.addAll(event.getQFilters());
            billList.setRows(rows(type.getName(), filters));
            List<Map<String, Object>> cells = new ArrayList<>();
            for (DynamicObject row : billList.getRows()) {
                Map<String, Object> display = new LinkedHashMap<>();
                for (Object column : (JSONArray) meta.getOrDefault("columns", new JSONArray())) {
                    PackageDataEvent data = new PackageDataEvent(new AbstractColumnDesc((String) column), row, row.get((String) column));
                    plugins.forEach(plugin -> plugin.packageData(data));
                    display.put((String) column, data.getFormatValue());
                }
                cells.add(display);
            }
            billList.setCells(cells);
        });
        billList.refresh();
    }

    /** 列表过滤参数的全部条件：setFilter 设定的与 getQFilters 里的 */
    static List<QFilter> filters(ListFilterParameter parameter) {
        List<QFilter> filters = new ArrayList<>(parameter.getQFilters());
        if (parameter.getFilter() != null) {
            filters.add(parameter.getFilter());
        }
        return filters;
    }

    /** 实体在过滤下的单据（列表显示的行） */
    static List<DynamicObject> rows(String entity, List<QFilter> filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : Store.ids(entity, filters.toArray(new QFilter[0]), null, -1)) {
            rows.add(Store.find(entity, pk));
        }
        return rows;
    }

    /** 动态对象如平台那样序列化：写成它的字段（引用写 id，分录写成行的数组） */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> fields = new LinkedHashMap<>();
            for (DynamicProperty property : ((DynamicObject) value).getDataEntityType().properties()) {
                Object field = ((DynamicObject) value).getRaw(property.getName());
                fields.put(property.getName(), plain(field instanceof DynamicObject ? ((DynamicObject) field).getPkValue() : field));
            }
            return fields;
        }
        if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> items.add(plain(item)));
            return items;
        }
        return value;
    }

    /**
     * 经页面引入：各行（引入文件的 JSON，基础资料给 {"number": 编码}）先补上表头基础资料的 id，
     * 再经页面插件的 beforeImportData，然后交给实体的引入（引入插件、保存操作）。
     */
    public static ImportLogger importData(String formId, List<Map<String, Object>> rows) {
        JSONObject meta = meta(formId, true);
        String entity = meta.getString("entity") != null ? meta.getString("entity") : formId;
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (Object className : (JSONArray) meta.getOrDefault("plugins", new JSONArray())) {
            plugins.add(newInstance((String) className));
        }
        List<JSONObject> imported = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> field : row.entrySet()) {
                DynamicProperty property = type.getProperty(field.getKey());
                if (property != null && property.isRef() && field.getValue() instanceof Map) {
                    Map<String, Object> ref = (Map<String, Object>) field.getValue();
                    List<Object> ids = Store.ids(property.getRefEntity(), new QFilter[]{new QFilter("number", "=", ref.get("number"))}, null, 1);
                    ref.put("id", ids.isEmpty() ? null : Values.toLong(ids.get(0)));
                }
            }
            BeforeImportDataEventArgs args = new BeforeImportDataEventArgs(row);
            plugins.forEach(plugin -> plugin.beforeImportData(args));
            imported.add(JSON.parseObject(JSON.toJSONString(row)));
        }
        return Operations.importData(entity, imported);
    }

    private static AbstractFormPlugin newInstance(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法创建插件 " + className, e);
        }
    }
}
