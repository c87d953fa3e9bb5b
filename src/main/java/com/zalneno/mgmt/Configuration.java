/*
 * Builds the root entity of a swiftlet's configuration from its MetaData and hangs a child named
 * .metadata under it. That child holds six read-only String properties. Each value is stored as
 * the property's default, so getValue returns it while no own value is set.
 */
package com.zalneno.mgmt;

/**
 * A swiftlet's configuration, built from its MetaData, with a read-only ".metadata" entity that
 * shows those values.
 */
public class Configuration extends Entity {
	MetaData metaData = null;

	public Configuration(MetaData metaData) {
		// metaData.getName() is filled only by MetaData.setName, so setName must be called first
		// or the entity name is null.
		super(metaData.getName(), metaData.getDisplayName(), metaData.getDescription(), null);
		this.metaData = metaData;
		Entity meta = new Entity(".metadata", "元数据", "Swiftlet 的元数据", null);
		addMetaProperty(meta, "name", "名称", metaData.getName());
		addMetaProperty(meta, "displayname", "显示名称", metaData.getDisplayName());
		addMetaProperty(meta, "vendor", "厂商", metaData.getVendor());
		addMetaProperty(meta, "version", "版本", metaData.getVersion());
		addMetaProperty(meta, "description", "描述", metaData.getDescription());
		addMetaProperty(meta, "classname", "类名", metaData.getClassName());
		addEntity(meta);
	}

	static void addMetaProperty(Entity meta, String name, String displayName, String value) {
		Property prop = new Property(name);
		prop.setType(String.class);
		prop.setDisplayName(displayName);
		prop.setDescription(displayName);
		prop.setDefaultValue(value);
		prop.setReadOnly(true);
		meta.addProperty(name, prop);
	}

	public MetaData getMetaData() {
		return metaData;
	}

	// no extension swiftlet exists
	public boolean isExtension() {
		return false;
	}
}
