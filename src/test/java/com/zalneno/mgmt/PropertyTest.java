/*
 * Checks how a management Property resolves its value and how it guards changes. The first test
 * chains an entry made by an EntityList, that list's template property and a root property, and
 * shows which value wins as values are set at each level. It then checks that Java serialization
 * of the entry drops its parent but keeps its own children linked to it. The second test shows
 * that a veto, a minimum, a wrong type, a value outside the possible values and an unconvertible
 * string all throw PropertyChangeException and keep the old value.
 */
package com.zalneno.mgmt;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

public class PropertyTest {
	@Test
	public void entryFallsBackToTemplateThenRoot() throws Exception {
		Property root = new Property("cache.size");
		root.setType(Integer.class);
		root.setDefaultValue(new Integer(100));
		Entity template = new Entity("queues", "q", "q", null);
		Property tp = new Property("cache.size");
		tp.setType(Integer.class);
		tp.setDefaultValue(new Integer(10));
		template.addProperty(tp.getName(), tp);
		EntityList list = new EntityList("queues", "q", "q", null, template);
		Entity entry = list.createEntity();
		entry.setName("q1");
		list.addEntity(entry);
		Property p = entry.getProperty("cache.size");
		// Nothing is set yet, so the entry's property shows the template's default of 10, not the
		// root's 100.
		assertEquals(10, p.getValue());
		tp.setDefaultProp(root);
		root.setValue(new Integer(500));
		// Once the template defaults to root, the root's set value of 500 wins over the template's
		// default of 10.
		assertEquals(500, p.getValue());
		tp.setValue(new Integer(50));
		assertEquals(50, p.getValue());
		p.setValue(new Integer(5));
		assertEquals(5, p.getValue());
		assertArrayEquals(new String[]{"queues", "q1"}, entry.getContext());
		// an entity travels without its ancestors, its own children keep their parent
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(entry);
		Entity copy = (Entity) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertNull(copy.getParent());
		assertSame(copy, copy.getProperty("cache.size").getParent());
		assertEquals(5, copy.getProperty("cache.size").getValue());
	}

	@Test
	public void vetoAndChecksKeepTheOldValue() throws Exception {
		Property p = new Property("size");
		p.setType(Integer.class);
		p.setMinValue(new Integer(1));
		p.setValue(new Integer(3));
		final ArrayList seen = new ArrayList();
		p.addPropertyWatchListener(new PropertyWatchListener() {
			public void propertyValueChanged(Property property) {
				seen.add(property.getValue());
			}
		});
		p.setPropertyChangeListener(new PropertyChangeAdapter(null) {
			public void propertyChanged(Property property, Object oldValue, Object newValue) throws PropertyChangeException {
				if (((Integer) newValue).intValue() > 10)
					throw new PropertyChangeException("too big");
			}
		});
		// 11 is vetoed by the change listener, 0 is below the minimum of 1, and the String "4" is
		// not an Integer; each must throw before the value changes.
		Object[] bad = {new Integer(11), new Integer(0), "4"};
		for (int i = 0; i < bad.length; i++) {
			try {
				p.setValue(bad[i]);
				fail();
			} catch (PropertyChangeException e) {
			}
		}
		assertEquals(3, p.getValue());
		p.setValue(new Integer(4));
		// Only the accepted value reached the watch listener, so none of the three refused values
		// fired an event.
		assertEquals(Arrays.asList(new Object[]{new Integer(4)}), seen);
		Property mode = new Property("persistence");
		mode.setPossibleValues(new ArrayList(Arrays.asList(new String[]{"a", "b"})));
		try {
			mode.setValue("c");
			fail();
		} catch (PropertyChangeException e) {
		}
		try {
			p.convert("x");
			fail();
		} catch (PropertyChangeException e) {
		}
	}
}
