package kd.bos.dataentity.metadata;

/**
 * 平台替身：简单属性（如主键）。
 */
public interface ISimpleProperty extends IDataEntityProperty {
}
