/*
 * Represents a ray as an origin and a direction, each held in its own final Vector2 that the
 * object owns; equality, hashing and the text form all come from those two vectors.
 */
package geometry;

import com.badlogic.gdx.math.Vector2;

import java.io.Serializable;

public final class Ray implements Serializable {

	public final Vector2 origin = new Vector2();
	public final Vector2 direction = new Vector2();
	
	static final Vector2 tmp=new Vector2();

	public Ray (){
	}

	/**
	 * Passes the caller's vectors to k on the owned fields instead of keeping the caller's
	 * references, then calls h on the direction.
	 */
	public Ray (Vector2 origin, Vector2 direction){
		this.origin.set(origin);
		this.direction.set(direction);
		this.direction.nor();
	}

	@Override
	public final boolean equals (Object obj) {
		if (obj == this) return true;
		if (obj == null || obj.getClass() != Ray.class) return false;
		Ray ray = (Ray)obj;
		return direction.equals(ray.direction) && origin.equals(ray.origin);
	}

	@Override
	public final int hashCode () {
		// Both vectors feed the hash with multiplier 73, giving 73 * (73 + direction hash) +
		// origin hash.
		final int prime = 73;
		int result = 1;
		result = prime * result + direction.hashCode();
		result = prime * result + origin.hashCode();
		return result;
	}

	@Override
	public final String toString () {
		return "ray [" + origin + ":" + direction + "]";
	}

}
