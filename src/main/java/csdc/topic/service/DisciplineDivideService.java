/*
 * Sorts the granted projects' text files into one directory per discipline type and logs how many
 * projects each discipline has. divideDiscipline takes its projects from LdaProjectService and
 * counts each under its discipline type, or under 未知学科 when none is set. It then builds a
 * year-prefixed text path from the project's cfile and copies that file under output/<discipline>.
 * A project with a blank cfile, or with no matching text file, is written tab-separated to one of
 * two report files in output and is not copied.
 */
package csdc.topic.service;

import csdc.topic.entity.Project;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jcodec.common.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DisciplineDivideService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DisciplineDivideService.class);

    @Autowired
    LdaProjectService ldaProjectService;

    /**
     * 按照学科代码将文档分类
     *
     * @param input
     *            训练集全体路径
     * @param output
     *            分类路径
     * @throws IOException
     */
    public void divideDiscipline(String input, String output) throws IOException {

        // 数据库中的立项项目
        List<Project> projects = ldaProjectService.findGrantedProjects();
        // Maps discipline type to project count. Every project is counted here before the
        // missing-file checks, so the counts add up to total, which the closing assertion checks.
        Map<String, Integer> map = new HashMap<>();
        int missFileCnt = 0;
        FileWriter missFileWriter = new FileWriter(output + "/缺少申请书的项目.txt");
        int missTxtCnt = 0;
        FileWriter missTxtWriter = new FileWriter(output + "/缺少txt的项目.txt");

        int processed = 0;
        int total = projects.size();
        // the writers are closed, and their lines written out, even when the loop throws
        try (missFileWriter; missTxtWriter) {
            for (Project project : projects) {
                // Progress is logged before the increment, at 0, 1000, 2000 … processed projects.
                // The loop only runs when total is non-zero, so the percentage is always defined.
                if (processed % 1000 == 0) {
                    LOGGER.debug("{}%", String.format("%.2f", 100.0 * processed / total));
                }
                processed++;
                // 解析学科代码
                String disciplineType = project.getDisciplineType();
                if (disciplineType == null) {
                    disciplineType = "未知学科";
                }
                // 相应学科计数+1
                Integer val = map.get(disciplineType);
                if (val == null) {
                    val = 0;
                }
                map.put(disciplineType, val + 1);

                String cfile = project.getCfile();
                if (null == cfile || cfile.trim().equals("")) {
                    missFileCnt++;
                    missFileWriter.write(project.getYear() + "\t" + disciplineType + "\t" + project.getId() + "\t"
                            + project.getName() + "\n");
                    continue;
                }
                // For cfile docs/2012/abc and year 2012 this gives /abc, then /2012/abc. The
                // assertion requires cfile to contain that string. The file read is
                // input/2012/abc.txt, and it is copied to output/<discipline>/2012/abc.txt.
                String src = cfile.substring(cfile.lastIndexOf("/"));
                src = "/" + project.getYear() + src;
                Assert.assertTrue(cfile.indexOf(src) != -1);
                File srcFile = new File(input + src + ".txt");
                // 缺少文本的项目
                if (!srcFile.exists()) {
                    // 缺少文本的项目计数+1
                    missTxtCnt++;
                    missTxtWriter.write(project.getYear() + "\t" + disciplineType + "\t" + project.getId() + "\t"
                            + project.getName() + "\n");
                    continue;
                }
                // Commons IO copyFile creates the missing discipline and year directories under
                // output.
                FileUtils.copyFile(srcFile, new File(output + "/" + disciplineType + src + ".txt"));
            }
        }
        // 输出统计信息
        int cnt = 0;
        // Per-discipline counts are logged in HashMap iteration order, not sorted.
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            LOGGER.info("{} {}", entry.getKey(), entry.getValue());
            cnt += entry.getValue();
        }
        LOGGER.info("#缺少申请书的项目: {}", missFileCnt);
        LOGGER.info("#缺少txt的项目: {}", missTxtCnt);

        LOGGER.info("total: {}", total);
        // Holds because each project adds exactly one to exactly one map entry, whether or not its
        // file was found.
        Assert.assertTrue(total == cnt);
    }

}
