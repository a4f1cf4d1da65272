/*
 * Adds a save validator for rdesd_sbxmxx records. It rejects a record whose stored status is not
 * "A", and it rejects an entry whose research project already points to a different declaration
 * project.
 */
package kd.taxc.rdesd.opplugin;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SbxmxxSaveValidator extends AbstractOperationServicePlugIn {

    private static Long sbxmxxid =0L;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject entity = dataEntity.getDataEntity();
                    Object pkid = entity.getPkValue();
                    QFilter qFilter = new QFilter("id","=",pkid);
                    // For a record not yet stored, queryOne yields null, so the status check
                    // passes.
                    DynamicObject sbxmxx = QueryServiceHelper.queryOne("rdesd_sbxmxx", "status", new QFilter[]{qFilter});
                    if (sbxmxx != null && !"A".equalsIgnoreCase(sbxmxx.getString("status"))) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("只有暂存的数据才允许保存。", "SbxmxxSaveValidator_1", "taxc-rdesd-opplugin",new Object[0])));
                        // Once the status error is added, the entry check is skipped for that
                        // record.
                        continue;
                    }
                    DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
                    for (DynamicObject object : entryentity) {
                        DynamicObject yfxmxx = (DynamicObject) object.get("yfxmxx");
                        Object sbxmxxId = yfxmxx.get("sbxmxx.id");
                        // Treats 0L or null as "not linked". A value equal to pkid means the
                        // project is linked to this same record; for example, while saving record
                        // 100, a project linked to 100 passes and one linked to 200 fails.
                        if (!Objects.equals(sbxmxxId, 0L) && sbxmxxId != null && !Objects.equals(pkid, sbxmxxId)){
                            addFatalErrorMessage(dataEntity,String.format(ResManager.loadKDString("“研发项目信息” 值 %s 已关联申报项目，请输入其他值。","SbxmxxSaveValidator_0", "taxc-rdesd-opplugin",new Object[0]),yfxmxx.getString("number")));
                            // Only the first conflicting entry of each record is reported.
                            break;
                        }
                    }
                }

            }
        });
    }
}
