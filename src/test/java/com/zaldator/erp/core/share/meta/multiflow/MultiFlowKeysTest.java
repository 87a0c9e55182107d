/*
 * Checks that MultiFlow keys a function by its handler class and method, joined by "^v^", and a
 * field by its table and then field name. It also checks the defaults of a new JlConfMapping and a
 * new MappingField.
 */
package com.zaldator.erp.core.share.meta.multiflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zaldator.erp.ac.share.meta.jlConf.JlConfMapping;
import com.zaldator.erp.ac.share.server.mappingfield.MappingField;

import org.junit.Test;

/** A flow finds its handlers and function fields under the keys multiflow.xml's processor builds. */
public class MultiFlowKeysTest {

    @Test
    public void handlersAndFieldsAreKeyedLikeTheProcessorLooksThemUp() {
        MultiFlow flow = new MultiFlow();
        MultiFlowFunction func = new MultiFlowFunction();
        func.setHandlerClass("a.b.C");
        func.setHandlerMethod("fill");
        flow.addFunc(func);
        MultiFlowFunctionField field = new MultiFlowFunctionField();
        field.setTableName("art");
        field.setFieldName("up");
        flow.addField(field);

        // getFunc must be given the same concatenation: class, then "^v^", then method.
        assertEquals("a.b.C^v^fill", func.getKey());
        assertSame(func, flow.getFunc("a.b.C" + "^v^" + "fill"));
        assertSame(field, flow.getField("art" + "^v^" + "up"));
        // Swapping table and field gives no match, so the order of the two parts matters.
        assertNull(flow.getField("up^v^art"));
    }

    @Test
    public void newMappingsStartOpenToOneOverride() {
        JlConfMapping mapping = new JlConfMapping();
        // A new mapping starts with automatic mapping on, and the setter turns it off.
        assertTrue(mapping.isAutoMapping());
        mapping.setAutoMapping(false);
        assertFalse(mapping.isAutoMapping());

        MappingField row = new MappingField();
        // The defaults are type "field" and an empty string, not null, for the default value and
        // the target table.
        assertEquals("field", row.getFieldType());
        assertEquals("", row.getDfValue());
        assertEquals("", row.getTargetTable());
    }
}
