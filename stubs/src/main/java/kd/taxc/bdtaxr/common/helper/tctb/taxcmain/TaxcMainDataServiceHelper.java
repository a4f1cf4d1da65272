package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 税务基础替身：税务组织主数据（bastax_taxorg）。queryTaxcMainByOrgIdsAndIsTaxpayer 查这些组织里纳税主体的主数据行
 * （id、org、登记时间 registertime）。
 */
public class TaxcMainDataServiceHelper {

    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIdsAndIsTaxpayer(List<Long> orgIds) {
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("bastax_taxorg", "id,org,registertime",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("istaxpayer", "=", "1")}));
        return new TaxResult<>(true, rows);
    }
}
