/*
 * After research project records pass YfxmAutoGenerateSbxmValidator, builds one rdesd_sbxmxx
 * record per project and saves them. Each generated record copies the project's org, status,
 * enable flag and dates, plus the base project's number and name. The new ids are then written
 * back into each project's sbxmxx field by matching the base project number, and the projects are
 * saved again. onPreparePropertys adds the fields that the validator and generateSbxm read.
 */
package kd.taxc.rdesd.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 研发项目信息新增保存后，符合条件的生成申报项目信息
 *
 */
public class YfxmAutoGenerateSbxmOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys are added so that the fields are loaded with the operation's entities and can
        // be read by the validator and by generateSbxm.
        e.getFieldKeys().add("sbxmxx");
        e.getFieldKeys().add("baseproject");
        e.getFieldKeys().add("sfkjjkc");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("enable");
        // 为生成申报项目信息的字段赋值
        e.getFieldKeys().add("start");
        e.getFieldKeys().add("end");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new YfxmAutoGenerateSbxmValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> saveDyoList = new ArrayList<>(16);
        // 生成申报项目信息对象
        for (DynamicObject dataEntity : dataEntities) {
            // Each entity yields exactly one new record, so the list is empty only when there are
            // no entities.
            saveDyoList.add(generateSbxm(dataEntity));
        }
        if (!saveDyoList.isEmpty()) {
            // 保存申报项目信息，返回成功的单据
            Object[] save = SaveServiceHelper.save(saveDyoList.toArray(new DynamicObject[0]));
            // 申报项目编码以及申报项目id反写map
            Map<String, Long> writeSbxmMap = getReverseWriteMap(save);
            // 保存中的数据，关联上申报项目信息
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObject baseProject = dataEntity.getDynamicObject("baseproject");
                String baseProNumber = baseProject.getString("number");
                // The lookup is by base project number. A number absent from the map sets sbxmxx
                // to null.
                dataEntity.set("sbxmxx", writeSbxmMap.get(baseProNumber));
            }
            // This second save persists the back-links onto the research project records.
            SaveServiceHelper.save(dataEntities);
        }
    }

    /**
     * 申报项目编码以及申报项目id反写map
     *
     * @param save 成功的申报项目信息单据
     * @return map<申报项目编码, 申报项目id>
     */
    private Map<String, Long> getReverseWriteMap(Object[] save) {
        // Keyed by number, so if two saved records share a number, the id put last wins.
        Map<String, Long> numberIdMap = new HashMap<>(save.length);
        for (Object sbxmxx : save) {
            DynamicObject info = (DynamicObject) sbxmxx;
            long id = info.getLong("id");
            String number = info.getString("number");
            numberIdMap.put(number, id);
        }
        return numberIdMap;
    }

    /**
     * 生成申报项目信息
     */
    private DynamicObject generateSbxm(DynamicObject dataEntity) {
        // A fresh record, so every field not set below keeps the entity type's default.
        DynamicObject sbxmxxDyo = new DynamicObject(EntityMetadataCache.getDataEntityType("rdesd_sbxmxx"));
        sbxmxxDyo.set("org", dataEntity.get("org"));
        DynamicObject baseProject = dataEntity.getDynamicObject("baseproject");
        sbxmxxDyo.set("number", baseProject.getString("number"));
        sbxmxxDyo.set("name", baseProject.getString("name"));
        sbxmxxDyo.set("enable", dataEntity.get("enable"));
        sbxmxxDyo.set("status", dataEntity.get("status"));
        sbxmxxDyo.set("creator", RequestContext.get().getCurrUserId());
        sbxmxxDyo.set("datasource", "4");
        sbxmxxDyo.set("start", dataEntity.get("start"));
        // A null end date stays null and eprojectstatus stays "0".
        Date endDate = dataEntity.getDate("end");
        String eprojectstatus = "0";
        if (endDate != null) {
            // The end date is passed through DateUtils.getDayLast before the comparison.
            // eprojectstatus becomes "1" only when that result is earlier than the current time.
            endDate = DateUtils.getDayLast(endDate);
            // 计算结束日期与当前时间的大小
            if (endDate.compareTo(new Date()) < 0) {
                eprojectstatus = "1";
            }
        }
        sbxmxxDyo.set("end", endDate);
        sbxmxxDyo.set("eprojectstatus", eprojectstatus);
        DynamicObjectCollection entryentity = sbxmxxDyo.getDynamicObjectCollection("entryentity");
        DynamicObjectType entryentityType = entryentity.getDynamicObjectType();
        // A single entry row links the new record back to the source project's id. This is the
        // same entry list that SbxmxxOp and SbxmxxSaveValidator work with.
        DynamicObject entry = new DynamicObject(entryentityType);
        entry.set("yfxmxx", dataEntity.get("id"));
        entryentity.add(entry);
        return sbxmxxDyo;
    }
}
