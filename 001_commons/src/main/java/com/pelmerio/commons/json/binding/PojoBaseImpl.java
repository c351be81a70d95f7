package com.pelmerio.commons.json.binding;

import com.pelmerio.commons.serialize.annotations.Serialize;
import com.pelmerio.commons.serialize.annotations.SerializeObject;
import com.pelmerio.commons.serialize.annotations.SerializeScope;
import com.pelmerio.commons.util.UUIDGenerator;

/**
 * Pojo Basis Implementierung
 */
@SerializeObject(pojoObjectType = "abstractPojoBase")
public abstract class PojoBaseImpl implements PojoBase {

	/**
	 * Scope BOTH: unid is read and written for web and store alike, since it is the identity the
	 * object keeps in the datastore.
	 */
	@Serialize(name = "unid", scope = SerializeScope.BOTH)
	private String unid;

	
	
	
	@Override
	public String getUnid() {
		return unid;
	}

	@Override
	public void setUnid(String id) {
		this.unid = id;
	}

	@Override
	public void initUnid() {
		// Replaces any existing unid with a newly generated one.
		this.unid = UUIDGenerator.uuid();
	}

}
