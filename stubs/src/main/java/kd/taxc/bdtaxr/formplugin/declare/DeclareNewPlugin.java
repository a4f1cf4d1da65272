package kd.taxc.bdtaxr.formplugin.declare;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 税务基础替身：申报页面 bdtaxr_declare_new 的插件（供应商的表格申报引擎不在替身之内）。打开时按参数 declareRequestData
 * 找模板（bdtaxr_template_main）：调模板的参数类（initparams）的 buildBizParam，得到的参数放在页面缓存 "declareParams" 下；
 * 模板里的单元格 ${实体#行#字段} 取参数 "实体#字段" 或 "字段" 的值；单元格 ${行#列}（报表项）按模板取数配置
 * （tpo_template_rule_fetch 的报表项 -> tpo_rule_fetch 的公式 {P[参数名]}）取参数的值，没有配置的取与它同名的参数（有才填）；
 * 再为模板的每个动态行（bdtaxr_template_dynrow）调它的取数类（plugin）的 query（扩展参数为请求的扩展参数、上述参数，
 * 请求未给 "operationStatus" 时为请求的 operation），
 * 第 i 行的 "实体#字段" 成为单元格 "实体#i#字段"。单元格的值（DeclareResponseModel）放在页面缓存 "declareData" 下，
 * 表格显示的值（单元格 -> 值）放在 "showData" 下。
 * 用户在编辑状态改单元格（editCell）时，缓存 "updata_cellid"（改过的单元格，键为 "实体_行_字段"）与
 * "updata_cellid_save"（改后的全部值），显示的值随之改变；点单元格的联查（clickDetail）调模板的联查插件（detailplugin）的 showDetailDialog。
 */
public class DeclareNewPlugin extends AbstractFormPlugin {

    private static final Pattern PARAM = Pattern.compile("\\{P\\[(.+)]}");

    @Override
    public void afterCreateNewData(EventObject e) {
        DeclareRequestModel request = request();
        DynamicObject template = BusinessDataServiceHelper.loadSingle(request.getTemplateId(), "bdtaxr_template_main");
        Map<String, String> params = ((InitParams) newInstance(template.getString("initparams"))).buildBizParam(request);
        getPageCache().put("declareParams", SerializationUtils.toJsonString(params));
        Map<String, String> formulas = new HashMap<>();
        for (DynamicObject bound : QueryServiceHelper.query("tpo_template_rule_fetch", "reportitem.number cell,formula.formula formula",
                new QFilter[]{new QFilter("template", "=", template.getLong("id"))})) {
            Matcher param = PARAM.matcher(bound.getString("formula"));
            if (param.matches()) {
                formulas.put(bound.getString("cell"), param.group(1));
            }
        }
        Map<String, String> data = new LinkedHashMap<>();
        JSONObject sheets = JSONObject.parseObject(template.getString("content_tag")).getJSONObject("sheets");
        for (String sheet : sheets.keySet()) {
            JSONObject rows = sheets.getJSONObject(sheet).getJSONObject("data").getJSONObject("dataTable");
            for (String row : rows.keySet()) {
                for (Object cell : rows.getJSONObject(row).values()) {
                    String[] cellId = cellId(((JSONObject) cell).getString("value"));
                    if (cellId != null && cellId.length == 3) {
                        String value = params.get(cellId[0] + "#" + cellId[2]);
                        data.put(String.join("#", cellId), value != null ? value : params.get(cellId[2]));
                    } else if (cellId != null && cellId.length == 2) {
                        String item = String.join("#", cellId);
                        if (formulas.containsKey(item) || params.containsKey(item)) {
                            data.put(item, params.get(formulas.getOrDefault(item, item)));
                        }
                    }
                }
            }
        }
        BussinessParamsVo vo = new BussinessParamsVo();
        if (request.getExtendParams() != null) {
            vo.getExtendParams().putAll(request.getExtendParams());
        }
        vo.getExtendParams().putAll(params);
        vo.getExtendParams().putIfAbsent("operationStatus", request.getOperation());
        for (DynamicObject dynrow : QueryServiceHelper.query("bdtaxr_template_dynrow", "plugin",
                new QFilter[]{new QFilter("template_id", "=", template.getLong("id"))})) {
            List<Map<String, Object>> rows = ((AbstractDynamicListBasePlugin) newInstance(dynrow.getString("plugin"))).query(vo);
            for (int i = 0; i < rows.size(); i++) {
                for (Map.Entry<String, Object> cell : rows.get(i).entrySet()) {
                    String[] key = cell.getKey().split("#");
                    data.put(key[0] + "#" + (i + 1) + "#" + key[1], cell.getValue() == null ? null : cell.getValue().toString());
                }
            }
        }
        DeclareResponseModel response = new DeclareResponseModel();
        response.setData(data);
        getPageCache().put("declareData", SerializationUtils.toJsonString(response));
        getPageCache().put("showData", SerializationUtils.toJsonString(data));
    }

    /** 用户在编辑状态改单元格（"实体#行#字段"）的值 */
    public void editCell(String cellId, String value) {
        if (!"edit".equalsIgnoreCase(request().getOperation())) {
            throw new IllegalStateException("查看状态的申报表不能修改：" + cellId);
        }
        Map<String, String> edited = TreeUtils.getCache(getPageCache(), "updata_cellid", Map.class);
        Map<String, String> all = TreeUtils.getCache(getPageCache(), "updata_cellid_save", Map.class);
        edited = edited == null ? new HashMap<>() : edited;
        all = all == null ? TreeUtils.getCache(getPageCache(), "declareData", DeclareResponseModel.class).getData() : all;
        edited.put(cellId.replace("#", "_"), value);
        all.put(cellId, value);
        getPageCache().put("updata_cellid", SerializationUtils.toJsonString(edited));
        getPageCache().put("updata_cellid_save", SerializationUtils.toJsonString(all));
        Map<String, String> shown = TreeUtils.getCache(getPageCache(), "showData", Map.class);
        shown.put(cellId, value);
        getPageCache().put("showData", SerializationUtils.toJsonString(shown));
    }

    /** 用户点单元格（"实体#行#字段"）的联查 */
    public void clickDetail(String cellId) {
        String detailPlugin = BusinessDataServiceHelper.loadSingle(request().getTemplateId(), "bdtaxr_template_main").getString("detailplugin");
        if (detailPlugin == null || detailPlugin.isEmpty()) {
            return;
        }
        JSONObject params = new JSONObject();
        params.put("cellid", cellId.replace("#", "_"));
        Object plugin = newInstance(detailPlugin);
        try {
            plugin.getClass().getMethod("showDetailDialog", String.class, JSONObject.class, IFormView.class, IFormPlugin.class)
                    .invoke(plugin, cellId, params, getView(), this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("联查插件出错：" + detailPlugin, e);
        }
    }

    private DeclareRequestModel request() {
        return SerializationUtils.fromJsonString((String) getView().getFormShowParameter().getCustomParam("declareRequestData"),
                DeclareRequestModel.class);
    }

    /** ${实体#行#字段} 或 ${实体#字段} 按 # 分开；其他文字为 null */
    private static String[] cellId(String value) {
        return value != null && value.startsWith("${") && value.endsWith("}") ? value.substring(2, value.length() - 1).split("#") : null;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法创建模板配置的类 " + className, e);
        }
    }
}
