/*
 * Builder mixin that declares computed columns. Each call records a field name with its FieldType
 * in the extra-field map and queues its formula under Key, which is inherited from Updateable,
 * with the field name as the target. parseExtraFields later adds the declared fields that the
 * target table lacks.
 */
package com.zaldator.erp.sho.share.sqltable.opt;

import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.sqltable.SqlTableBase;

import java.util.Map;

public interface ExtraFieldsable<T> extends Updateable<T>, Formulasable<T> {

  /**
   * Type and formula are checked separately: a null type or empty name skips the declaration, but
   * a non-empty formula is still queued.
   */
  default T addExtraField(SqlTableBase.FieldType type, String fieldName, String formual) {
	  if(type != null && !StringLib.isEmpty(fieldName)) {
		  this.getExtraFields().put(fieldName, type);
	  }
	  
	  if(SHOUtil.hasData(formual)) {
		  this.getOperation(Key).add(new FormulaDto(formual, fieldName));
	  }
	  
	 return (T)this;
  };
  
  default T addExtraIntField(String fieldName, String formual) {return this.addExtraField(SqlTableBase.FieldType.Int, fieldName, formual);};
  default T addExtraDateField(String fieldName, String formual) {return this.addExtraField(SqlTableBase.FieldType.Date, fieldName, formual);};
  default T addExtraLongField(String fieldName, String formual) {return this.addExtraField(SqlTableBase.FieldType.Long, fieldName, formual);};
  default T addExtraDoubleField(String fieldName, String formual) {return this.addExtraField(SqlTableBase.FieldType.Double, fieldName, formual);};
  default T addExtraStrField(String fieldName, String formual) {return this.addExtraField(SqlTableBase.FieldType.Str, fieldName, formual);};
  default T addBoolean(String fieldName, String formual) {return this.addExtraField(SqlTableBase.FieldType.Boolean, fieldName, formual);};
  
  /**
   * Mutable map of declared fields; parseExtraFields removes names the target table already has.
   */
  Map<String, SqlTableBase.FieldType> getExtraFields();
}
