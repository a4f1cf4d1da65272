package kd.taxc.bdtaxr.business.multidideclare;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务基础替身：多表申报的模板配置。getTemplateByConfig 找模型（替身里为模板类型 bdtaxr_template_type 的 id）
 * 与模板类型下、在所属期内有效的模板（bdtaxr_template_main：启用日 startdate 不晚于所属期起，停用日 enddate 为空或不早于
 * 所属期止，启用日最晚者优先），没有为 null。替身的模板不分组织。
 */
public class MultiDiTemplateHelper {

    public static DynamicObject getTemplateByConfig(Long modelId, String templateType, String orgId, Date skssqq, Date skssqz) {
        for (DynamicObject template : QueryServiceHelper.query("bdtaxr_template_main", "id,number,name,startdate,enddate",
                new QFilter[]{new QFilter("type", "=", modelId), new QFilter("type.number", "=", templateType)}, "startdate desc")) {
            Date start = template.getDate("startdate");
            Date end = template.getDate("enddate");
            if ((start == null || !start.after(skssqq)) && (end == null || !end.before(skssqz))) {
                return template;
            }
        }
        return null;
    }
}
