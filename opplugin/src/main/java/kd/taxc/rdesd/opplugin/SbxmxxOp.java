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
            DynamicObject[] tcvvtCheckReports = BusinessDataServiceHelper.load(successPkIds.toArray(), MetadataServiceHelper.getDataEntityType("rdesd_sbxmxx"));
            if (tcvvtCheckReports!=null && tcvvtCheckReports.length>0){
                List<Object> devIds = Lists.newArrayList();
                for (DynamicObject tcvvtCheckReport : tcvvtCheckReports) {
                    DynamicObjectCollection entryentity = tcvvtCheckReport.getDynamicObjectCollection("entryentity");
                    entryentity.forEach(s-> devIds.add(s.get("yfxmxx.id")));
                    entryentity.clear();
                }
                
                DynamicObject[] devObjs = BusinessDataServiceHelper.load(devIds.toArray(), MetadataServiceHelper.getDataEntityType("rdesd_yfxmxx"));
                Arrays.stream(devObjs).forEach(s->s.set("sbxmxx",null));
                SaveServiceHelper.save(tcvvtCheckReports);
                SaveServiceHelper.update(devObjs);
            }
        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String op = args.getOperationKey();
        if ("save".equals(op)){
            DynamicObject[] dataEntities = args.getDataEntities();
            for (DynamicObject dataEntitie : dataEntities) {
                Object pkValue = dataEntitie.getPkValue();
                boolean exists = QueryServiceHelper.exists("rdesd_sbxmxx", pkValue);
                if (exists){
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(pkValue, "rdesd_sbxmxx");
                    List<Object> entryentity = object.getDynamicObjectCollection("entryentity").stream().map(s-> s.get("yfxmxx.id")).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(entryentity)){
                        DynamicObject[] load = BusinessDataServiceHelper.load("rdesd_yfxmxx", "id,sbxmxx", new QFilter[]{new QFilter("id", "in", entryentity)});
                        Arrays.stream(load).forEach(s-> s.set("sbxmxx",0L));
                        SaveServiceHelper.update(load);
                    }
                }
                List<Object> entry = dataEntitie.getDynamicObjectCollection("entryentity").stream().map(s-> s.get("yfxmxx.id")).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(entry)){
                    DynamicObject[] load = BusinessDataServiceHelper.load("rdesd_yfxmxx", "id,sbxmxx", new QFilter[]{new QFilter("id", "in", entry)});
                    Arrays.stream(load).forEach(s-> s.set("sbxmxx",pkValue));
                    SaveServiceHelper.update(load);
                }
                
            }
        }
    }
}
