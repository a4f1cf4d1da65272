package kd.bos.dataentity.metadata;

/**
 * 平台替身：实体属性接口。
 */
public interface IDataEntityProperty {

    String getName();
}
