package kd.taxc.bdtaxr.common.taxdeclare.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 税务基础替身：高级设置缺省值的参数。调用方只创建它，缺省值由 RuleTemplateService.setAdvanceConfDefaultValue 写入。
 */
public class AdvanceConfDefaultDto {

    public AdvanceConfDefaultDto(IDataModel model, int rowIndex, DynamicObject table, DynamicObject amountField,
                                 String confField, String confJsonField) {
        // 参数无需保留
    }
}
