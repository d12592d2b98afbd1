/*
 * Reads project records and per-project topic mixtures. Granted projects come from the DAO by
 * query and single projects by ID, while a deprecated method reads a serialized project list from
 * PathConfig.ProjectsPath. projectTopicDistribution maps a project ID to its training document
 * through p2iMap and returns that document's row of the model's theta matrix.
 */
package csdc.topic.service;

import csdc.nlp.lda.conf.PathConfig;
import csdc.nlp.lda.model.AbstractSamplingLDA;
import csdc.nlp.lda.model.Documents;
import csdc.nlp.lda.model.LDAModelEngine;
import csdc.topic.dao.ISamplingLdaDao;
import csdc.topic.entity.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class LdaProjectService {
    @Resource
    ISamplingLdaDao dao;

    /**
     * Keeps projects that have a grantedId, a year after 2005 and ctype general.
     * DisciplineDivideService and DocumentService both build their work lists from this query.
     */
    public List<Project> findGrantedProjects() {
        return dao
                .query("from Project p where p.grantedId != null and p.year > 2005 and p.ctype = 'general'");
    }

    public Project findById(String id) {
        return dao.findOne(Project.class, id);
    }

    @Deprecated
    public List<Project> readProjects() throws IOException, ClassNotFoundException {
        // read project data
        File file = new File(PathConfig.ProjectsPath);
        try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(file))) {
            @SuppressWarnings("unchecked")
            List<Project> projects = (List<Project>)objectInputStream.readObject();
            return projects;
        }
    }

    /**
     * 给定项目ID，返回该项目的主题分布
     *
     * @param projectId
     * @return
     */
    public double[] projectTopicDistribution(String projectId, LDAModelEngine engine) {
        AbstractSamplingLDA model = engine.getLda();
        Documents docSet = engine.getTrainSet();
        // 文档-主题 矩阵
        double[][] theta = model.getTheta();
        // 该文档的主题分布
        double[] theta_m = new double[model.getK()];
        // 指定项目对应文档ID
        Integer index = docSet.p2iMap.get(projectId);
        // An unknown project ID yields a fresh all-zero array of length K. A known ID yields the
        // theta row itself rather than a copy of it.
        if (index != null) {
            theta_m = theta[index];
        }
        return theta_m;
    }

}
