package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 平台替身：编码规则。替身的规则：当天日期 yyyyMMdd 加按实体连续的 4 位流水号。getNumber 占用下一个编号，
 * readNumber 只看下一个编号（不占用）。
 */
public class CodeRuleServiceHelper {

    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    public static synchronized String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        int next = SEQUENCES.merge(entityName, 1, Integer::sum);
        return new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", next);
    }

    public static synchronized String readNumber(String entityName, DynamicObject dataEntity, String orgId) {
        int next = SEQUENCES.getOrDefault(entityName, 0) + 1;
        return new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", next);
    }
}
