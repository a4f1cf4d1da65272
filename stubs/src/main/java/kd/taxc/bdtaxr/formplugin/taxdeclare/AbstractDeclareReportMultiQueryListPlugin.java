package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 税务基础替身：多表申报列表插件基类。列表只列模板类型在 getTemplateTypeList 里的申报主表行；点行的超链接时
 * 打开该模板类型的编辑页面（模板类型 bdtaxr_template_type 的 editform），参数 orgid、billno、skssqq、skssqz
 * （"yyyy-MM-dd"），再经 setExtendCustomParams 添上子类的参数。
 */
public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {

    public abstract String getModelNumber();

    protected abstract List<String> getTemplateTypeList();

    protected abstract void setExtendCustomParams(Map<String, Object> customParams, DynamicObject row);

    @Override
    public void initialize() {
        ((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter()
                .setFilter(new QFilter("templatetype", "in", getTemplateTypeList()));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        Object pk = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, getView().getEntityId());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(QueryServiceHelper.queryOne("bdtaxr_template_type", "editform",
                new QFilter[]{new QFilter("number", "=", row.getString("templatetype"))}).getString("editform"));
        Map<String, Object> customParams = parameter.getCustomParams();
        customParams.put("orgid", row.getString("org.id"));
        customParams.put("billno", row.getString("billno"));
        customParams.put("skssqq", DateUtils.format(row.getDate("skssqq")));
        customParams.put("skssqz", DateUtils.format(row.getDate("skssqz")));
        setExtendCustomParams(customParams, row);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }
}
