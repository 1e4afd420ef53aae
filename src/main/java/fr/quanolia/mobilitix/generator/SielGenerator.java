/*
 * Builds a Commons CLI option set with three required, value-taking options: input file (-i),
 * output file (-o) and simulation duration (-d).
 */
package fr.quanolia.mobilitix.generator;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class SielGenerator {

	public static void main(String[] args) {
		Options options = new Options();
		Option o = new Option("i", "input", true, "Fichier d'entrÃ©e");
		o.setRequired(true);
		options.addOption(o);

		o = new Option("o", "output", true, "Fichier de sortie");
		o.setRequired(true);
		options.addOption(o);

		o = new Option("d", "duree", true, "DurÃ©e du Simu");
		o.setRequired(true);
		options.addOption(o);
	}

}
