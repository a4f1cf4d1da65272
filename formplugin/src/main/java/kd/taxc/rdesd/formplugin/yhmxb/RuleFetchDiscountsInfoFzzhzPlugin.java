/*
 * Fills a dialog's entry with at most one summary row from rdesd_fzz_hz_info, matched on the org
 * and tax period passed in the show parameters.
 */
package kd.taxc.rdesd.formplugin.yhmxb;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class RuleFetchDiscountsInfoFzzhzPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 根据不同属性，加载不同的数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        // A missing datatype counts as "1"; any other value leaves the entry empty, since only "1"
        // loads data.
        String datatype = customParams.get("datatype") == null ? "1" : (String) customParams.get("datatype");
        Date startDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        String orgId = (String) customParams.get("org");
        // Existing rows are removed first, so the entry ends with at most the single row added
        // below.
        this.getModel().deleteEntryData("entryentity");
        if ("1".equals(datatype)) {
            // org must be a numeric id string, and the period must match the stored start and end
            // dates exactly, both parsed as yyyy-MM-dd.
            QFilter orgQfilter = new QFilter("org", QCP.equals, Long.valueOf(orgId));
            QFilter skssqqQfilter = new QFilter("skssqq", QCP.equals, startDate);
            QFilter skssqzQfilter = new QFilter("skssqz", QCP.equals, endDate);
            DynamicObject fzzHzInfo = QueryServiceHelper.queryOne("rdesd_fzz_hz_info", "fyhjjkcxj,zbhjjkcxj", new QFilter[]{orgQfilter, skssqqQfilter, skssqzQfilter});
            // No match leaves the entry empty; a match adds one row carrying the org, the period
            // and the two amounts fyhjjkcxj and zbhjjkcxj.
            if (fzzHzInfo != null) {
                int row = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("org", Long.valueOf(orgId), row);
                this.getModel().setValue("skssqq", startDate, row);
                this.getModel().setValue("skssqz", endDate, row);
                this.getModel().setValue("fyhjjkcxj", fzzHzInfo.getBigDecimal("fyhjjkcxj"), row);
                this.getModel().setValue("zbhjjkcxj", fzzHzInfo.getBigDecimal("zbhjjkcxj"), row);
            }

        }
    }

}
