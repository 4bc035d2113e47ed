/*
 * Picks a random trainer name and gender from two assets: a serialised list of offsets, and a
 * UTF-8 names file whose lines may end in " m", " f" or " u". Returns name then gender. If an
 * asset cannot be read or deserialised, it falls back to "Trainer " plus index with gender "m".
 */
package app.cards;

import app.core.DataPackStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Random;

public abstract class TrainerNameLoader
{
	public static String[] loadTrainerName(Random random, int index)
	{
		String gender = "m"; //or "f"
		String name = "Trainer "+index;
		try
		{
			InputStream inputIndex = DataPackStorage.assetManager.open("trainersnames_index");
			ObjectInputStream objectIndex = new ObjectInputStream(inputIndex);
			List positions = (List) objectIndex.readObject();
			objectIndex.close();
			inputIndex.close();
			// nextInt(size - 1) never picks the last offset and needs at least two entries.
			int randomIndex = random.nextInt(positions.size()-1);
			InputStream inputNames = DataPackStorage.assetManager.open("trainersnames");
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputNames, "UTF-8"));
			// The stored offset must be a Long; skip counts characters of the decoded text, not
			// bytes.
			reader.skip((Long)positions.get(randomIndex));
			String line = reader.readLine();
			reader.close();
			inputNames.close();
			// A known two-character tag is cut from the name. An " u" tag and an untagged line
			// both get a coin-flip gender, so "Ace u" gives "Ace" with "m" or "f".
			if (line.endsWith(" m"))
			{
				name = line.substring(0, line.length()-2);
				gender = "m";
			}
			else if (line.endsWith(" f"))
			{
				name = line.substring(0, line.length()-2);
				gender = "f";
			}
			else if (line.endsWith(" u"))
			{
				name = line.substring(0, line.length()-2);
				gender = random.nextBoolean() ? "f" : "m";
			}
			else
			{
				name = line;
				gender = random.nextBoolean() ? "f" : "m";
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		catch (ClassNotFoundException ex)
		{
			ex.printStackTrace();
		}
		String[] result = new String[2];
		result[0] = name;
		result[1] = gender;
		return result;
	}
}
