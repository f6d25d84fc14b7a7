/*
 * Holds a fixed list of two materials, each a pair of float values, behind one lazily created
 * instance.
 */
package ru.dalbefen.reidmobile;

public class REIS205_Materials {
	private static REIS205_Materials instance = null;
	private static Material[] materials;
	private REIS205_Materials() { 
		materials = new Material[] {
			new Material(0.0179f, 0.0040f),
			new Material(0.0270f, 0.00416f)
		};
	}
	/**
	 * The first call builds the array in the private constructor; later calls reuse it.
	 */
	public static REIS205_Materials getInstance() {
		if (instance == null)
			instance = new REIS205_Materials();
		return instance;
	}
	public Material getMaterial(int n) {
		// An index at or past the count returns null.
		return n >= materials.length ? null: materials[n];
	}
	public int getMaterialsNum() {
		return materials.length;
	}
	public class Material {
		public float rud		;
		public float tc			;
	
		public Material(float rud, float tc) {
			this.rud = rud;
			this.tc = tc;
		}
	}

}
