/*
 * Holds a list of items as parallel arrays, one slot per item, with count giving how many slots
 * are in use. filterItems keeps only items whose type is in a fixed set. It scans twice: once to
 * size the result and once to copy, keeping the original order and rebuilding every per-item array
 * together.
 */
package unnamed;

public final class ItemList {
	public int version;
	public int cols;
	public String title;
	/**
	 * Number of items in use; every per-item array is read at indexes 0 to count-1.
	 */
	public int count;
	public int ids[];
	public String names[];
	public boolean enabled[];
	public int types[];
	public String labels[];
	public String descriptions[];
	public String extras[];
	public String notes[];
	public int levels[];
	public String tags[];
	public String footer;

	public void filterItems() {
		if (this.count > 0) {
			int numFiltered = 0;
			for (int i = 0; i < this.count; i++)
				switch (types[i]) {
					case 3:
					case 4:
					case 5:
					case 8:
					case 9:
					case 11:
					case 21:
					case 777:
					case 1700:
						numFiltered++;
						break;
				}
			// When every item matches, nothing is reallocated. Example: types {3, 7, 777, 2} give
			// 2 matches, so the new arrays have length 2 and hold items 0 and 2.
			if (this.count != numFiltered) {
				int newIds[] = new int[numFiltered];
				String newNames[] = new String[numFiltered];
				boolean newEnabled[] = new boolean[numFiltered];
				int newTypes[] = new int[numFiltered];
				String newLabels[] = new String[numFiltered];
				String newDescriptions[] = new String[numFiltered];
				String newExtras[] = new String[numFiltered];
				String newNotes[] = new String[numFiltered];
				int newLevels[] = new int[numFiltered];
				String newTags[] = new String[numFiltered];
				numFiltered = 0;
				for (int i = 0; i < this.count; i++)
					switch (types[i]) {
						case 3:
						case 4:
						case 5:
						case 8:
						case 9:
						case 11:
						case 21:
						case 777:
						case 1700:
							newIds[numFiltered] = ids[i];
							newNames[numFiltered] = names[i];
							newEnabled[numFiltered] = enabled[i];
							newTypes[numFiltered] = types[i];
							newLabels[numFiltered] = labels[i];
							newDescriptions[numFiltered] = descriptions[i];
							newExtras[numFiltered] = extras[i];
							newNotes[numFiltered] = notes[i];
							newLevels[numFiltered] = levels[i];
							newTags[numFiltered] = tags[i];
							numFiltered++;
							break;
					}
				this.count = numFiltered;
				ids = newIds;
				names = newNames;
				enabled = newEnabled;
				types = newTypes;
				labels = newLabels;
				descriptions = newDescriptions;
				extras = newExtras;
				notes = newNotes;
				levels = newLevels;
				tags = newTags;
			}
		}
	}
}
