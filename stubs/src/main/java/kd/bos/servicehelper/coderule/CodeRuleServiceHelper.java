package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 平台替身：编码规则。替身的规则：当天日期 yyyyMMdd 加按实体连续的 4 位流水号。
 */
public class CodeRuleServiceHelper {

    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    public static synchronized String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        int next = SEQUENCES.merge(entityName, 1, Integer::sum);
        return new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", next);
    }
}
