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
	 * Scope WEB decides per serialization scope whether unid is read and written. BOTH always
	 * includes it.
	 */
	@Serialize(name = "unid", scope = SerializeScope.WEB)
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
