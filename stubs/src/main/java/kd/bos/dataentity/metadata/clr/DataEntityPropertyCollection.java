package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 平台替身：实体类型的属性集合。
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
}
