/*
 * Keeps the sbxmxx back-reference on rdesd_yfxmxx records in step with the entry rows of
 * rdesd_sbxmxx records. On save, at the start of the transaction, it clears the back-reference on
 * projects listed in the stored version, then points the projects listed in the incoming entries
 * at the record being saved. On disable, after the transaction, it empties each record's entries
 * and clears the back-reference on the projects they listed.
 */
package kd.taxc.rdesd.opplugin;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class SbxmxxOp extends AbstractOperationServicePlugIn {

    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        String op = args.getOperationKey();
        if ("disable".equals(op)){
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Object> successPkIds = Arrays.stream(dataEntities).map(s-> s.get("id")).collect(Collectors.toList());
            // Reloads the full records by id so that their stored entry rows can be read.
            DynamicObject[] sbxmxxs = BusinessDataServiceHelper.load(successPkIds.toArray(), MetadataServiceHelper.getDataEntityType("rdesd_sbxmxx"));
            if (sbxmxxs!=null && sbxmxxs.length>0){
                List<Object> devIds = Lists.newArrayList();
                for (DynamicObject sbxmxx : sbxmxxs) {
                    DynamicObjectCollection entryentity = sbxmxx.getDynamicObjectCollection("entryentity");
                    // Project ids are collected before clear(), since the entries are gone
                    // afterwards. Each record is then saved with an empty entry list.
                    entryentity.forEach(s-> devIds.add(s.get("yfxmxx.id")));
                    entryentity.clear();
                }
                
                DynamicObject[] devObjs = BusinessDataServiceHelper.load(devIds.toArray(), MetadataServiceHelper.getDataEntityType("rdesd_yfxmxx"));
                // The disable path clears the reference with null, while the save path uses 0L.
                Arrays.stream(devObjs).forEach(s->s.set("sbxmxx",null));
                // The first save persists the emptied entry lists. The update writes the cleared
                // reference onto the project records.
                SaveServiceHelper.save(sbxmxxs);
                SaveServiceHelper.update(devObjs);
            }
        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String op = args.getOperationKey();
        if ("save".equals(op)){
            DynamicObject[] dataEntities = args.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                Object pkValue = dataEntity.getPkValue();
                // Only a record already stored has old links to reset. A new record skips straight
                // to linking its entries.
                boolean exists = QueryServiceHelper.exists("rdesd_sbxmxx", pkValue);
                if (exists){
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(pkValue, "rdesd_sbxmxx");
                    // Reads the entry rows from the stored version, not from the incoming entity,
                    // so links that were dropped in this edit are cleared too.
                    List<Object> oldYfxmxxIds = object.getDynamicObjectCollection("entryentity").stream().map(s-> s.get("yfxmxx.id")).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(oldYfxmxxIds)){
                        DynamicObject[] yfxmxxs = BusinessDataServiceHelper.load("rdesd_yfxmxx", "id,sbxmxx", new QFilter[]{new QFilter("id", "in", oldYfxmxxIds)});
                        Arrays.stream(yfxmxxs).forEach(s-> s.set("sbxmxx",0L));
                        SaveServiceHelper.update(yfxmxxs);
                    }
                }
                // The clear runs before the link. A project that appears in both the old list and
                // the new list therefore ends up pointing at pkValue; for example, old entries
                // {A,B} and new entries {B,C} leave A at 0 and B and C at pkValue.
                List<Object> yfxmxxIds = dataEntity.getDynamicObjectCollection("entryentity").stream().map(s-> s.get("yfxmxx.id")).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(yfxmxxIds)){
                    DynamicObject[] yfxmxxs = BusinessDataServiceHelper.load("rdesd_yfxmxx", "id,sbxmxx", new QFilter[]{new QFilter("id", "in", yfxmxxIds)});
                    Arrays.stream(yfxmxxs).forEach(s-> s.set("sbxmxx",pkValue));
                    SaveServiceHelper.update(yfxmxxs);
                }
                
            }
        }
    }
}
