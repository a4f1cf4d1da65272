package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * 税务基础替身：取数规则模板服务。
 * 取数字段（amountfield，实体 tctb_datasource_field：fieldname、fieldsubname、datasource）的 F7 只列当前行数据源的字段；
 * 高级设置的缺省值：说明为取数字段名，JSON 记下数据源与取数字段。
 */
public class RuleTemplateService {

    public static void setRuleConfig(BeforeF7SelectEvent event, IDataModel model, IFormView view) {
        if ("amountfield".equals(event.getProperty().getName())) {
            DynamicObject table = (DynamicObject) model.getValue("table", event.getRow());
            event.addCustomQFilter(new QFilter("datasource", "=", table == null ? 0L : table.getLong("id")));
        }
    }

    public static void setAdvanceConfDefaultValue(IDataModel model, int rowIndex, DynamicObject table, DynamicObject amountField,
                                                  String confField, String confJsonField) {
        Map<String, Object> conf = new LinkedHashMap<>();
        conf.put("table", table == null ? null : table.getString("name"));
        conf.put("field", amountField.getString("fieldname"));
        model.setValue(confField, amountField.getString("fieldname"), rowIndex);
        model.setValue(confJsonField, JSON.toJSONString(conf), rowIndex);
    }
}
