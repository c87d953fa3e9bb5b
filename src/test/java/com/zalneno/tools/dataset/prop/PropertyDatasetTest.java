package com.zalneno.tools.dataset.prop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalneno.tools.dataset.DatasetFactory;
import com.zalneno.tools.dataset.DatasetRow;
import com.zalneno.tools.prop.StructuredProperties;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.Test;

public class PropertyDatasetTest {
	@Test
	public void rowsComeOrderedBySelectOrder() throws Exception {
		Properties p = new Properties();
		p.load(new StringReader("datasetinfo.colors.select.column.names=code,label\n"
				+ "datasetinfo.colors.select.order.names=label\n"
				+ "datasetinfo.colors.row.names=g,n,b,r\n"
				+ "datasetinfo.colors.row.n.column.code=N\n" + "datasetinfo.colors.row.n.column.label=Blue\n"
				+ "datasetinfo.colors.row.g.column.code=G\n" + "datasetinfo.colors.row.g.column.label=Green\n"
				+ "datasetinfo.colors.row.b.column.code=B\n" + "datasetinfo.colors.row.b.column.label=Blue\n"
				+ "datasetinfo.colors.row.r.column.code=R\n" + "datasetinfo.colors.row.r.column.label=Red\n"));
		DatasetFactory.Singleton().setStructuredProperties(new StructuredProperties(p));
		PropertyDataset ds = (PropertyDataset) DatasetFactory.Singleton().createDataset("colors", new Hashtable());
		ds.loadDataset();

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ds.getNumberDatasetRows(); i++)
			sb.append(ds.getDatasetRow(i).getDatasetRowColumn(0).getValue());
		// rows with equal keys stay in the order they were read
		assertEquals("NBGR", sb.toString());
		// the row read last is recorded, as for the other datasets
		DatasetRow row = ds.getDatasetRow(1);
		assertTrue(row == ds.getLastDatasetRow());
	}
}
