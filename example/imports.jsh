// 替身宿主的驱动与平台的常用调用
import standin.*;
import kd.bos.dataentity.entity.*;
import kd.bos.servicehelper.*;
import kd.bos.servicehelper.operation.*;
import kd.bos.orm.query.*;
import kd.bos.form.*;
import kd.bos.entity.datamodel.*;
