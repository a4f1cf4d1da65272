/*
 * Adds a save validator that rejects a research cost type if its number, or its name, is already
 * used by another stored rdesd_cost_type record.
 */
package kd.taxc.rdesd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 研发费用类型保存校验
 */
public class YffylxSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                //校验研发费用类型编码是否重复
                //校验研发费用类型名称是否重复

                    for(ExtendedDataEntity dataEntity : dataEntities){
                        DynamicObject entity  = dataEntity.getDataEntity();
                        String number = entity.getString("number");
                        QFilter numberFilter = new QFilter("number","=",number);
                        String name = entity.getString("name");
                        QFilter nameFilter = new QFilter("name","=",name);
                        Object pkValue = entity.getPkValue();
                        // Excluding the record's own id lets an existing record be re-saved with
                        // an unchanged number and name.
                        QFilter idFilter = new QFilter("id","!=",pkValue);
                        // Only stored records are queried, so two records in the same batch that
                        // share a number are not compared with each other here.
                        boolean numberExists = QueryServiceHelper.exists("rdesd_cost_type", new QFilter[]{numberFilter,idFilter});
                        if(numberExists){
                            addFatalErrorMessage(dataEntity,ResManager.loadKDString("已存在相同的研发费用类型编码，请修改", "YffylxSaveOp_0", "taxc-rdesd-opplugin", new Object[0]));
                        }
                        // Runs independently of the number check, so one record can receive both
                        // errors.
                        boolean nameExists = QueryServiceHelper.exists("rdesd_cost_type", new QFilter[]{nameFilter,idFilter});
                        if(nameExists){
                            addFatalErrorMessage(dataEntity,ResManager.loadKDString("已存在相同的研发费用类型名称，请修改", "YffylxSaveOp_1", "taxc-rdesd-opplugin", new Object[0]));
                        }
                    }


            }
        });
    }
}
