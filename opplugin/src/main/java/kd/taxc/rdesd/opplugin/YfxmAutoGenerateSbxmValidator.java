/*
 * Decides whether a declaration project may be generated for each research project record. It adds
 * one error per failed condition: sfkjjkc is not "1", status is not "C", enable is "0", sbxmxx is
 * already set, or the base project number is already used by a stored rdesd_sbxmxx record. A first
 * pass collects the numbers of unlinked projects so that a single query can check all of them.
 */
package kd.taxc.rdesd.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 研发项目自动生成申报项目信息校验器
 *
 */
public class YfxmAutoGenerateSbxmValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<String> yfxmNumberSet = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // 研发项目信息已关联申报项目，无需自动生成
            DynamicObject sbxmxx = info.getDynamicObject("sbxmxx");
            // Projects that are already linked are left out of the lookup, because they get their
            // own error in the second pass.
            if (sbxmxx == null) {
                DynamicObject baseProject = info.getDynamicObject("baseproject");
                yfxmNumberSet.add(baseProject.getString("number"));
            }
        }
        // 检查申报项目信息中是否存在
        QFilter numFiter = new QFilter("number", "in", yfxmNumberSet);
        // Only the number field is fetched; each number returned is already taken by a stored
        // declaration project.
        DynamicObjectCollection sbxmxxNumDys = QueryServiceHelper.query("rdesd_sbxmxx", "number", new QFilter[]{numFiter});
        Set<String> errorSbxmNumSet = new HashSet<>(sbxmxxNumDys.size());
        for (DynamicObject sbxmxx : sbxmxxNumDys) {
            errorSbxmNumSet.add(sbxmxx.getString("number"));
        }
        // Every condition is tested separately with no early exit, so one record can collect
        // several messages.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // 可加计扣除 = 否，不自动生成申报项目信息
            boolean sfkjjkc = "1".equals(info.getString("sfkjjkc"));
            if (!sfkjjkc) {
                addErrorMessage(dataEntity, ResManager.loadKDString("研发项目不为可加计扣除项目。",
                        "YfxmAutoGenerateSbxmValidator_0", "taxc-rdesd-opplugin", new Object[0]));
            }
            // 单据状态≠已审核，不自动生成申报项目信息
            String status = info.getString("status");
            if (!"C".equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("研发项目单据状态≠已审核。",
                        "YfxmAutoGenerateSbxmValidator_1", "taxc-rdesd-opplugin", new Object[0]));
            }
            // 使用状态=禁用，不自动生成申报项目信息
            String enable = info.getString("enable");
            if ("0".equals(enable)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("研发项目使用状态=禁用。",
                        "YfxmAutoGenerateSbxmValidator_2", "taxc-rdesd-opplugin", new Object[0]));
            }
            // 申报项目不为空，不自动生成申报项目信息
            DynamicObject sbxmxx = info.getDynamicObject("sbxmxx");
            if (sbxmxx != null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("研发项目已归属申报项目。",
                        "YfxmAutoGenerateSbxmValidator_3", "taxc-rdesd-opplugin", new Object[0]));
            }
            //申报项目编码已存在，不自动生成申报项目信息
            DynamicObject baseProject = info.getDynamicObject("baseproject");
            String number = baseProject.getString("number");
            // For example, if base project P1 already exists in rdesd_sbxmxx, the record gets this
            // error with P1 filled into the message. Two projects in the same batch that share an
            // unused number both pass this check, because only stored records are queried.
            if (errorSbxmNumSet.contains(number)) {
                addErrorMessage(dataEntity, String.format(ResManager
                        .loadKDString("申报项目编码%s已存在，无法自动生成申报项目。",
                        "YfxmAutoGenerateSbxmValidator_4", "taxc-rdesd-opplugin", new Object[0]), number));
            }
        }
    }
}
