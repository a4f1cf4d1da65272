package kd.taxc.bdtaxr.common.db.table.tctb;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 税务基础替身：申报主表的查询。queryMultiDeclareMain 找组织、模板类型、所属期起止（"yyyy-MM-dd"）与附加条件下
 * 已有的多表申报主表行（id、billno 等），没有为 null。
 */
public class YbnsrService {

    public static DynamicObject queryMultiDeclareMain(String mainTable, long orgId, String templateType, String skssqq, String skssqz,
                                                      QFilter extra) {
        return QueryServiceHelper.queryOne(mainTable, "id,billno,org,skssqq,skssqz,templatetype,templateid,accountsettype,datatype",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("templatetype", "=", templateType),
                        new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)), new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz)),
                        extra});
    }
}
