/*
 * Configures the declare-report multi-query list for the discount detail report: it names the
 * TSD001 model, limits templates to rdesd_yhmx, and adds each record's accountsettype as the
 * version entry of the custom parameters built for it.
 */
package kd.taxc.rdesd.formplugin.yhmxb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;

public class DisconutsInfoDeclareReportMultiQueryListPlugin extends AbstractDeclareReportMultiQueryListPlugin {
    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
        customParams.put("version", object.getString("accountsettype"));
    }

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected List<String> getTemplateTypeList(){

        List<String> types = new ArrayList<>(2);
        types.add("rdesd_yhmx");
        return types;
    }

}
